package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

/**
 * Status of a live stream as reported by the SHOUTcast v1 status page {@code /7.html}:
 * currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle.
 */
public class IcecastMetadata {

    /**
     * Shared by every empty() caller. Its fields are public and mutable, so a write to one holder
     * shows in all of them.
     */
    private static final IcecastMetadata EMPTY = new IcecastMetadata("");

    /** 0 means the stream is offline, anything else online. */
    public int status;
    public int currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    private final String streamTitle;

    IcecastMetadata(String streamTitle) {
        // Stored non-null, so getStreamTitle never returns null.
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    /** The shared "no metadata" instance; callers compare it by identity. */
    public static IcecastMetadata empty() {
        return EMPTY;
    }

    /** The song now playing on the stream; never null. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
