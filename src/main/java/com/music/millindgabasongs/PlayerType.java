/*
 * STREAM is the only value, so its ordinal 0 is the only one sent.
 */
package com.music.millindgabasongs;

/**
 * How the player gets its audio. Intents carry it as its ordinal in the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
