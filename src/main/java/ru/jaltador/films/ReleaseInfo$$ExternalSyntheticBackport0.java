package ru.jaltador.films;

public final class ReleaseInfo$$ExternalSyntheticBackport0 {}
