/*
 * Keeps a key/value pair with a timestamp and unread/pinned flags, sorts entries newest first, and
 * writes each as comma-separated fields.
 */
package com.calremex.zm.cache;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Represents an entry within the cache
 */
public class TimedEntry implements Comparable {

    private String key;
    private String value;

    public Date timestamp;
    public boolean unread = false;
    public boolean pinned = false;



    public TimedEntry(String theKey, String theValue) {
        key = theKey;
        value = theValue;
        // Without a time, the entry is dated at epoch zero, so it sorts after any later-dated
        // entry.
        timestamp = new Date(0L);
    }



    public TimedEntry(String theKey, String theValue, long use_time) {
        key = theKey;
        value = theValue;
        timestamp = new Date(use_time);
    }



    public int compareByDateDesc(TimedEntry another) {
        // Negating reverses date order: an entry at 2000 ms against one at 1000 ms yields -1, so
        // it comes first.
        return timestamp.compareTo(another.timestamp) * -1;
    }



    public String getKey() {
        return key;
    }



    public void writeTo(BufferedWriter out) throws IOException {
        // Fields end with a comma and no line break.
        out.write(key + "," + value + "," + timestamp.getTime() + "," + unread + "," + pinned + ",");
    }



    public String getValue() {
        return value;
    }



    @Override
    public int compareTo(Object another) {
        // Any argument that is not a TimedEntry throws ClassCastException.
        return compareByDateDesc((TimedEntry) another);
    }
}
