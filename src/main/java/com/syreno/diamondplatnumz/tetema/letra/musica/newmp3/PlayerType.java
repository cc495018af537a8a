package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

/** Which player the audio screens use: a stream player, or a podcast player. */
public enum PlayerType {
    STREAM,
    PODCAST
}
