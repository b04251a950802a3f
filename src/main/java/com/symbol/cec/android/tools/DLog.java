/*
 * Logger that extends Log and handles each message at or below the instance's level. Such a
 * message goes to the output stream as a fixed-width line and to logcat at a matching priority.
 * print_screen text goes to an optional TextView. The two static flags switch file and console
 * output for every instance at once.
 */
package com.symbol.cec.android.tools;

import android.widget.TextView;

import com.symbol.wsm.android.tools.Log;
import com.symbol.wsm.android.transport.RThread;

import java.io.PrintStream;
import java.util.Date;

public class DLog extends Log {
    public static boolean Log2Console = true;
    public static boolean Log2File = true;
    
    /**
     * Stays null until setDisplayArea. print_screen then appends text as is, with no newline added
     * and the level ignored.
     */
    TextView textArea = null;
    String logType = "";
    
    /**
     * These two constructors pass only the level to Log and leave logType empty.
     */
    public DLog(int log_level) {
        super(log_level);
    }

    public DLog(PrintStream out_stream, int log_level) {
        super(log_level);
    }

    public DLog(PrintStream os, String _logType)
    {
        logType = _logType;
        this.init(os);
    }

    public DLog(PrintStream os, String _logType, int log_level)
    {
        logType = _logType;
        this.init(os, log_level);
    }

    public void setDisplayArea(TextView textWindow)
    {
        this.textArea = textWindow;
    }
    
    @Override
    protected void print_screen(String str, int level){
        if (this.textArea != null){
            this.textArea.append(str);
        }
    }

    /**
     * Messages above log_level are dropped. Levels above MAX_LVL are clamped to it, so nm[level]
     * stays in range and both DBG and DBG_LOW go to logcat debug.
     */
    @Override
    synchronized public void out(String str, String tp, int level) {
        if (level <= log_level) {

            if (level > MAX_LVL)
                level = MAX_LVL;

            try {
                // For thread main, logType TE and tp SIP, the tag is main.TE.SIP.
                String tag = RThread.getCurThreadName() + "."+ logType + "." + tp;
                if (Log2File && out_stream != null)
                {
                    String ts = df.format(new Date());
                    // Each field is padded or cut to its width: 18 for the timestamp, 3 for the
                    // level name, 2 for the thread name and 10 for type and tp. For example,
                    // TE.SIPSTACK prints as TE.SIPSTAC.
                    out_stream.printf("%-18.18s %-3.3s %2.2s %-10.10s %s\n", ts, nm[level], RThread.getCurThreadName(), logType + "." + tp, str);
                    // Flushed after every line, so the stream holds each message as soon as out
                    // returns.
                    out_stream.flush();
                }

                if (Log2Console)
                {
                    // A level that matches none of the five cases produces no logcat line.
                    switch (level)
                    {
                        case ERR:
                            android.util.Log.e(tag, str);
                            break;
                        case WRN:
                            android.util.Log.w(tag, str);
                            break;
                        case INF:
                            android.util.Log.i(tag, str);
                            break;
                        case DBG:
                            android.util.Log.d(tag, str);
                            break;
                        case DBG_LOW:
                            android.util.Log.d(tag, str);
                            break;
                    }
                }
            }
            catch (Exception e){
                // Any exception inside is swallowed after this one fixed logcat error, so it does
                // not reach the caller.
                android.util.Log.e("DLog", "out() exception!");
            }

        } // if
    } // out()


}
