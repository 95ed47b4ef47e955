package ru.jaltador.films;

import android.content.Context;

/**
 * Adds nothing to ArtworkV2 and takes the same constructor arguments.
 */
final class Artwork extends ArtworkV2 {
    Artwork(Context context, Catalog catalog) { super(context, catalog); }
}
