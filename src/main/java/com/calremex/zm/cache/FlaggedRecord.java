package com.calremex.zm.cache;

/**
 * A message this side sent
 */
public class FlaggedRecord extends BaseRecord {

    public FlaggedRecord(String theText) {
        // The id argument is ignored; isMine() always reports true here.
        super(0L, theText, true);
    }
}
