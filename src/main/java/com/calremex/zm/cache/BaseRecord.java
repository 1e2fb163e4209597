package com.calremex.zm.cache;

/**
 * A chat message: its text, a sequential id, and whether this side sent it
 */
public class BaseRecord {

    private static long instance_count = 0L;
    // taken before the constructor increments the counter
    private long id = instance_count;
    private boolean mine;
    private String text;


    /**
     * theId is never used; ids follow creation order from zero, taken before the counter is
     * incremented.
     */
    BaseRecord(long theId, String theText, boolean isMine) {
        instance_count += 1L;
        mine = isMine;
        text = theText;
    }

    public long getId() {
        return id;
    }

    public boolean isMine() {
        return mine;
    }

    public String getText() {
        return text;
    }
}
