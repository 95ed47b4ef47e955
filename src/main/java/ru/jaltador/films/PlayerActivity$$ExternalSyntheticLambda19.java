package ru.jaltador.films;

import java.util.function.LongConsumer;

/**
 * Forwards accept to PlayerActivity.$r8$lambda$vl1w3jEPirZj3NYEj7LSpZ57gjs with the held activity.
 */
public final /* synthetic */ class PlayerActivity$$ExternalSyntheticLambda19 implements LongConsumer {
    public final /* synthetic */ PlayerActivity f$0;

    public /* synthetic */ PlayerActivity$$ExternalSyntheticLambda19(PlayerActivity playerActivity) {
        this.f$0 = playerActivity;
    }

    @Override
    public final void accept(long j) {
        PlayerActivity.$r8$lambda$vl1w3jEPirZj3NYEj7LSpZ57gjs(this.f$0, j);
    }

    public LongConsumer andThen(LongConsumer consumer) {
        return LongConsumer.super.andThen(consumer);
    }
}
