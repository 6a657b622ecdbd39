/*
 * Lists the three ways a player may end or repeat its playback.
 */
package com.selnetec.flutter_exo_player;

public enum ReleaseMode {
    RELEASE, LOOP, STOP
}
