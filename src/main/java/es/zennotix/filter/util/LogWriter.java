/*
 * Appends timestamped lines to a private app file when debug logging is on and does nothing
 * otherwise. Callers create it, call write once per entry and close it when done.
 */
package es.zennotix.filter.util;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogWriter {

    private final Context context;

    private String filename = "dimly.log";
    private boolean enabled = false;

    /**
     * Fills in time, tag, message and a newline char; tag "Main" and message "start" give "<time>
     * Main: start" followed by a newline.
     */
    private String logFormat = "%s %s: %s%c";

    private FileOutputStream outputStream;
    private SimpleDateFormat sdf;

    public LogWriter(Context ctxt, boolean appDebug) {

        // Variables
        context = ctxt;

        enabled = appDebug;

        sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");

        if(enabled) {

            // If the file cannot be opened, the stream stays null while enabled is still true.
            try {
                outputStream = ctxt.openFileOutput(filename, Context.MODE_APPEND);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

        }

    }

    public void close() {
        // The stream is only opened when logging is enabled
        if (outputStream == null) {
            return;
        }
        try {
            outputStream.close();
        } catch (IOException e) {
            e.getMessage().toString();
        }
    }

    public void write(String tag, String message) {

        if(enabled) {

            try {

                Date now = new Date(System.currentTimeMillis());
                String currentTime = sdf.format(now);
                String formattedMsg = String.format(logFormat, currentTime, tag, message, '\n');

                // getBytes uses the platform default charset; each call appends exactly one line.
                outputStream.write(formattedMsg.getBytes());

            } catch (IOException e) {
                e.getMessage().toString();
            }

        }
    }

}
