/*
 * Holds one track's id, display name, media location and lyrics as fixed values. It is
 * Serializable so that an ArrayList of them can travel as the SONGS Intent extra, which is how the
 * host and the tests hand a playlist to PlayerService.
 */
package com.brisania.mystyle.niska.lacrim.mhd;

import java.io.Serializable;

/**
 * One track of the playlist that PlayerService receives in its "SONGS" extra.
 */
public class ItemListTrack implements Serializable {

    private final String trackId;
    private final String trackName;
    private final String trackUrl;
    private final String trackLyrics;

    public ItemListTrack(String trackId, String trackName, String trackUrl, String trackLyrics) {
        this.trackId = trackId;
        this.trackName = trackName;
        this.trackUrl = trackUrl;
        this.trackLyrics = trackLyrics;
    }

    public String getTrackId() {
        return trackId;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getTrackUrl() {
        return trackUrl;
    }

    public String getTrackLyrics() {
        return trackLyrics;
    }
}
