package com.calremex.zm.cache;

/**
 * A record that is updatable
 */
public class FlaggedRecord extends BaseRecord {

    public FlaggedRecord(String theName) {
        // The id argument is ignored; isActive() always reports true here.
        super(0L, theName, true);
    }
}
