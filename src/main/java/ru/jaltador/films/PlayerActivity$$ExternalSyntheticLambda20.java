package ru.jaltador.films;

import java.net.HttpURLConnection;
import java.util.function.Consumer;

/**
 * Forwards accept to PlayerActivity.$r8$lambda$jXvERYwX2OiyibQPGa_zLcFJpkw, casting the argument
 * to HttpURLConnection.
 */
public final /* synthetic */ class PlayerActivity$$ExternalSyntheticLambda20 implements Consumer {
    public final /* synthetic */ PlayerActivity f$0;

    public /* synthetic */ PlayerActivity$$ExternalSyntheticLambda20(PlayerActivity playerActivity) {
        this.f$0 = playerActivity;
    }

    @Override
    public final void accept(Object obj) {
        PlayerActivity.$r8$lambda$jXvERYwX2OiyibQPGa_zLcFJpkw(this.f$0, (HttpURLConnection) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
