package com.calremex.zm.cache;

/**
 * A named record with a sequential id and an updatable flag
 */
public class BaseRecord {

    private static long instance_count = 0L;
    // taken before the constructor increments the counter
    private long id = instance_count;
    private boolean updatable;
    private String name;


    /**
     * theId is never used; ids follow creation order from zero, taken before the counter is
     * incremented.
     */
    BaseRecord(long theId, String theName, boolean canUpdate) {
        instance_count += 1L;
        updatable = canUpdate;
        name = theName;
    }

    public long getId() {
        return id;
    }

    public boolean isActive() {
        return updatable;
    }

    public String getName() {
        return name;
    }
}
