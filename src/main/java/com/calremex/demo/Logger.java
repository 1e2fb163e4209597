/*
 * Routes info, error and debug lines either to Android's log or, when logToFile is set, to a
 * time-stamped text file under the app's external files directory. All state is static. The first
 * file write opens the stream lazily through MainService.instance, and a failed open clears
 * logToFile so that later lines go back to Android's log. The closed flag, once true, stops both
 * opening and writing.
 */
package com.calremex.demo;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
    static boolean logToFile = false;
    static FileOutputStream logStream = null;
    /**
     * Keeps only hour and minute, so 14:05 formats as "14.05". It is used both in the file name
     * and as the prefix of each line.
     */
    static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH.mm");
    static String lastLogLine = null;
    static long lastLogTime = 0L ;
    static boolean closed = false;

    static void openLogFile(Context c) {
        if( !closed ) {
            if (logToFile && (logStream == null)) {
                File filesDir = c.getExternalFilesDir(null);
                String pathName = filesDir == null ? null : filesDir.getAbsolutePath();
                if (pathName == null)
                    pathName = "";

                Log.i("NSIP", "Path is " + pathName);
                lastLogTime = System.currentTimeMillis();
                String file_name = pathName + "/nsip_log" + timeFormat.format(new Date(lastLogTime)) + ".txt";
                Log.i("NSIP", "file_name is " + file_name);
                File file = new File(pathName + "/nsip_log." + timeFormat.format(new Date(lastLogTime)) + ".txt");
                try {
                    logStream = new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    logToFile = false;
                    return;
                }
            }
            // When a file was just opened, this line goes through writeToFile, which now finds the
            // stream set and writes without reopening.
            Logger.info("NSIP", "Running on: " + Build.MANUFACTURER + ":" + Build.MODEL + ":" + Build.DISPLAY);
        }
    }

    static void writeToFile(String line) {

        if( !closed ) {
            lastLogTime = System.currentTimeMillis();

            // Each line is stored with its time prefix, for example "14.05:Call started".
            lastLogLine = timeFormat.format(new Date(lastLogTime)) + ":" + line;

            if (logStream == null)
                openLogFile( MainService.instance.getApplicationContext());
            try {
                String lineSep = System.getProperty("line.separator");
                if (lineSep == null)
                    logStream.write((lastLogLine + "\n").getBytes());
                else
                    logStream.write((lastLogLine + System.getProperty("line.separator")).getBytes());
            } catch (Exception e) {
                // Write failures are printed, and the line is dropped rather than thrown to the
                // caller.
                e.printStackTrace();
            }
        }
    }

    public static void info( String tag, String logLine ) {
        if( logToFile )
            writeToFile( logLine);
        else
            Log.i(tag, logLine );
    }

    public static void error( String tag, String logLine ) {
        if( logToFile )
            writeToFile( logLine);
        else
            Log.e(tag, logLine );
    }

    public static void debug( String tag, String logLine ) {
        if( logToFile )
            writeToFile( logLine);
        else
            Log.d(tag, logLine);
    }

}
