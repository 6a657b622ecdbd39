package com.selnetec.flutter_exo_player;

import android.content.Context;

/**
 * One player of the plugin, addressed by its playerId. Each member is reachable from Dart by a
 * method of the same name.
 */
abstract class Player {

    static boolean objectEquals(Object o1, Object o2) {
        return o1 == null && o2 == null || o1 != null && o1.equals(o2);
    }

    abstract void setUrl(String url, boolean isLocal, Context context);

    abstract void setVolume(double volume);

    abstract void setPlayingRoute(String playingRoute, Context context);

    abstract int setRate(double rate);

    abstract void configAttributes(boolean respectSilence, boolean stayAwake, Context context);

    abstract void setReleaseMode(ReleaseMode releaseMode);

    abstract int getDuration();

    abstract long getCurrentPosition();

    abstract String getPlayerId();

    abstract boolean isActuallyPlaying();

    abstract void play(Context context);

    abstract void stop();

    abstract void release();

    abstract void pause();

    abstract void seek(long position);
}
