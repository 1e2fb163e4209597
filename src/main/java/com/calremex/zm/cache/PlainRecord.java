package com.calremex.zm.cache;

/**
 * A record that is not updatable
 */
public class PlainRecord extends BaseRecord {

    public PlainRecord(String theName) {
        // The id argument is ignored; isActive() always reports false here.
        super(0L, theName, false);
    }
}
