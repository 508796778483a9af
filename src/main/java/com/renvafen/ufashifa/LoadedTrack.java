/*
 * Parses the comma-separated status text into listener counts, bitrate and song; a field that
 * isn't an integer rejects the whole page with null rather than giving a partial track.
 */
package com.renvafen.ufashifa;

/** A live stream's server status, read from its status page, with the song playing as its info. */
class LoadedTrack {
    /**
     * One shared instance whose counts are all 0 and whose song is "", so empty() never allocates.
     */
    private static final LoadedTrack EMPTY = new LoadedTrack();

    int onlineStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String song = "";

    String getInfo() { return song; }

    /** The track that holds no info; callers compare against it by identity. */
    static LoadedTrack empty() { return EMPTY; }

    /**
     * Reads a SHOUTcast status page ("7.html"), whose text is "currentListeners,status,
     * peakListeners,maxListeners,uniqueListeners,bitrate,songTitle" (the song may hold commas).
     * @return the track, or null when the page is short or garbled
     */
    static LoadedTrack fromStatusPage(String page) {
        // Tags are stripped first, then the split limit of 7 keeps commas in the song:
        // "<body>3,1,10,100,5,128,A, B</body>" gives 3,1,10,100,5,128 and "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return null;
        LoadedTrack track = new LoadedTrack();
        try {
            track.currentListeners = Integer.parseInt(fields[0].trim());
            track.onlineStatus = Integer.parseInt(fields[1].trim());
            track.peakListeners = Integer.parseInt(fields[2].trim());
            track.maxListeners = Integer.parseInt(fields[3].trim());
            track.uniqueListeners = Integer.parseInt(fields[4].trim());
            track.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        track.song = fields[6];
        return track;
    }
}
