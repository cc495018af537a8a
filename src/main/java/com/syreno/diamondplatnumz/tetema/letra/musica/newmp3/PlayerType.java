package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

/** Which player the audio screens use. */
public enum PlayerType {
    /**
     * The only value. Code that switches on PlayerType has just this case.
     */
    STREAM
}
