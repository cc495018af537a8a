package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

import android.media.MediaMetadataRetriever;

/**
 * Tags of a file or asset track, read with MediaMetadataRetriever. A missing tag is null.
 */
public class TrackInfo {

    public String artist, album, year;

    /** Reads the tags from a retriever whose data source is set. */
    static TrackInfo from(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // DATE is read only when YEAR is missing. A DATE shorter than four characters leaves year
        // null.
        if (info.year == null) {
            // DATE looks like "20080101T000000.000Z"; its first four characters are the year.
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            if (date != null && date.length() >= 4) {
                info.year = date.substring(0, 4);
            }
        }
        return info;
    }
}
