/*
 * Holds the listener counts, stream status, bitrate and song title parsed from a Shoutcast status
 * page, with one shared empty instance for any page that cannot be read.
 */
package com.brameto.lagutasyarosmalaoffline;

/**
 * A Shoutcast station's status.
 */
final class ResultData {

    private static final ResultData EMPTY = new ResultData();

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    /**
     * Empty rather than null, so description() never returns null, the shared EMPTY instance
     * included.
     */
    private String songTitle = "";

    /**
     * The one "no status" instance; callers compare against it by reference.
     */
    static ResultData empty() {
        return EMPTY;
    }

    String description() {
        return songTitle;
    }

    /**
     * Parses the status page "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
     * UNIQUELISTENERS,BITRATE,SONGTITLE" inside its HTML tags; empty() when it is not one.
     */
    static ResultData parse(String page) {
        // Example: "<body>5,1,10,100,4,128,Song, Live</body>" gives the fields 5, 1, 10, 100, 4,
        // 128 and "Song, Live", because the limit of 7 keeps commas inside the title.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 6) {
            return EMPTY;
        }
        try {
            ResultData data = new ResultData();
            data.currentListeners = Integer.parseInt(fields[0].trim());
            // The second field is the stream status and goes to online.
            data.online = Integer.parseInt(fields[1].trim());
            data.peakListeners = Integer.parseInt(fields[2].trim());
            data.maxListeners = Integer.parseInt(fields[3].trim());
            data.uniqueListeners = Integer.parseInt(fields[4].trim());
            data.bitrate = Integer.parseInt(fields[5].trim());
            data.songTitle = fields.length > 6 ? fields[6].trim() : "";
            return data;
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }
}
