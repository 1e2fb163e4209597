/*
 * Global mutable status: three bytes and a text, with no synchronization.
 */
package com.calremex.demo;

public class SharedState {
    public static byte statusA = 0;
    public static byte statusB = 0;
    public static byte statusC = 0;

    public static String statusText = "";

}
