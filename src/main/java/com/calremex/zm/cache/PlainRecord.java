package com.calremex.zm.cache;

/**
 * A message the other side sent
 */
public class PlainRecord extends BaseRecord {

    public PlainRecord(String theText) {
        // The id argument is ignored; isMine() always reports false here.
        super(0L, theText, false);
    }
}
