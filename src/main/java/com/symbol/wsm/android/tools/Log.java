/*
 * Provides a levelled logger that writes timestamped lines to an optional PrintStream and, unless
 * turned off, untimestamped lines to the console. Each level method checks that logging is enabled
 * and that its level is no higher than log_level, then calls out. out formats the line, writes it,
 * and passes it to the print_screen hook that subclasses can override. Two shared instances, sip
 * and te, are created at DBG with no stream.
 */
package com.symbol.wsm.android.tools;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Log
{
    // log levels.
    public static final int NON     = -1;
    /**
     * Levels rise with verbosity, and a message is emitted when its level is at most log_level.
     * NON keeps even ERR silent, because the error methods need log_level of at least zero.
     */
    public static final int ERR     = 0;
    public static final int WRN     = 1;
    public static final int INF     = 2;
    public static final int DBG      = 3; // log only interesting stuff
    public static final int DBG_LOW     = 4; // log everything
    
    /**
     * This is the highest index into nm; out clamps any larger level to it.
     */
    public static final int MAX_LVL    = 4;
    
    public enum Module { ACT, STM, AMR, CHM, MTP, SIP, CHL, CMG, TIM, NOB, KOB, PAM, PAH, TEA, NOT, TEI, CDR}

    protected int log_level = NON;
    /**
     * With no stream attached, these loggers write only to the console and to print_screen, and at
     * DBG they drop every DBG_LOW message.
     */
    public  static Log sip = new Log(DBG);
    public  static Log te = new Log(DBG);
    
    /**
     * The array is indexed by level, so DBG_LOW lines are labelled DBG as well.
     */
    public static final String[] nm =   { "ERR", "WRN", "INF", "DBG", "DBG"};

    protected PrintStream out_stream;
    protected boolean enable_log = true;
    protected boolean stdoutDump = true;
    protected SimpleDateFormat df = new SimpleDateFormat("MM/dd HH:mm:ss.SSS", Locale.getDefault());

    protected Log() {
    }

    // initialize Log with stdout
    public Log(int log_level) {
        // No stream is set, so output reaches the console and print_screen only, until setStream
        // supplies one.
        init(null, log_level);
    }

    public Log(PrintStream os, int log_level) {
        // Only a level above zero turns logging on; a level of 0 (ERR) or lower disables this
        // logger entirely.
        if (log_level > 0) 
            init(os, log_level);
        else { 
            init(null, 0);
            enable_log = false;
        }
    }

    public Log(String file_name, int log_level) {
        PrintStream os = null;
        if (log_level > 0) {
            try {
                // If the file cannot be opened, the error is logged through sip and init gets a
                // null stream, so this logger still writes to the console.
                os = new PrintStream(new FileOutputStream(file_name));
            }
            catch(IOException e) {
                sip.pe(e);
            }
            init(os, log_level);
        }
        else { 
            init(null, 0);
            enable_log = false;
        }
    }
    public void setStream(PrintStream out_stream) {
        this.out_stream = out_stream;
    }

    public PrintStream getStream() {
        return this.out_stream;
    }
    public void setLogLevel(int level) {
        this.log_level = level;
    }

    /**
     * allow/prohibit output to standard output
     * @param flag true-allow, false-prohibit
     */
    public void dumpToStdout(boolean flag){
        this.stdoutDump = flag;
    }
    
    /**
     * Re-enables logging, which undoes an earlier close or a disabled constructor.
     */
    protected void init(PrintStream _out_stream, int log_level) {
        out_stream      = _out_stream;
        this.log_level        = log_level;
        enable_log      = true;
    }

    protected void init(PrintStream _out_stream) {
        out_stream      = _out_stream;
        enable_log      = true;
    }

    /**
     * Returns this so that calls can be chained.
     */
    protected Log flush()
    {
        if (out_stream != null)
            out_stream.flush();
        return this;
    }

    /**
     * After close every level method writes nothing, because each one checks enable_log.
     */
    public void close() {
        enable_log = false;
        if (out_stream != null)
            out_stream.close();
    }


    public void err(String message)
    {
        if (enable_log && log_level >= 0)
            out(message, "", ERR);
    }

    public void inf(String message)
    {
        if (enable_log && INF <= log_level)
            out(message, "", INF);
    }

    public void wrn(String message)
    {
        if (enable_log && WRN <= log_level)
            out(message, "", WRN);
    }

    public void dbg(String message)
    {
        if (enable_log && DBG <= log_level) 
            out(message, "", DBG);
    }

    public void dbg_low(String message)
    {
        if (enable_log && DBG_LOW <= log_level) 
            out(message, "", DBG_LOW);
    }

    public void dbg_low(String message, String tp)
    {
        if (enable_log && DBG_LOW <= log_level) 
            out(message, tp, DBG_LOW);
    }

    /**
     * The methods ending in 2 take the tag first; err(message, tp) and its siblings take the
     * message first and produce the same output.
     */
    public void err2(String tp, String message)
    {
        if (enable_log && log_level >= 0)
            out(message, tp, ERR);
    }

    public void inf2(String tp, String message)
    {
        if (enable_log && INF <= log_level)
            out(message, tp, INF);
    }

    public void wrn2(String tp, String message)
    {
        if (enable_log && WRN <= log_level)
            out(message, tp, WRN);
    }

    public void dbg2(String tp, String message)
    {
        if (enable_log && DBG <= log_level)
            out(message, tp, DBG);
    }

    public void err(String message, String tp)
    {
        if (enable_log && log_level >= 0)
            out(message, tp, ERR);
    }

    public void inf(String message, String tp)
    {
        if (enable_log && INF <= log_level)
            out(message, tp, INF);
    }

    public void wrn(String message, String tp)
    {
        if (enable_log && WRN <= log_level)
            out(message, tp, WRN);
    }

    public void dbg(String message, String tp)
    {
        if (enable_log && DBG <= log_level)
            out(message, tp, DBG);
    }

    public void println(String message)
    {
        if (enable_log && INF <= log_level)
            out(message, "", INF);
    }

    /**
     * The caller picks the level, and it is compared with log_level the same way as in the
     * fixed-level methods.
     */
    public void println(String message, int level)
    {
        if (enable_log && level <= log_level)
            out(message, "", level);
    }

    // Primitive function to write to the file/screen
    public void out(String text, String tp, int level) {
        // Example: level 9 is clamped to 4, so the line is labelled DBG.
        if (level > MAX_LVL)
            level = MAX_LVL; // to avoid out of bounds nm exc
        
        // The timestamp is added only for the stream and print_screen; console lines leave it out.
        String msgd  = df.format(new Date()) + " ";
        String msg = nm[level] + " [" + tp +"] " + text;
        if (out_stream != null)
            out_stream.print(msgd + msg + '\n');
        if(stdoutDump){
            // ERR lines go to standard error and every other level goes to standard output.
            if ( level == Log.ERR) {
                System.err.println(msg);
            } else {
                System.out.println(msg);
            }
        }
        print_screen(msgd + msg, level);
    }

    /**
     * Called once for every line that out writes, after the stream and console writes.
     */
    protected void print_screen(String text, int level) {
    // called for all logs in out, to known about every log, implement this is subclass
    }

    /**
     * The exception and each of its own stack frames are joined into one ERR message, so a single
     * log line holds the whole trace; a null exception is ignored.
     */
    public void pe(java.lang.Exception ex) {
        if (ex != null) {
            StringBuffer msg = new StringBuffer("Exception: " + ex.toString());

            StackTraceElement[] ar = ex.getStackTrace();
            for (StackTraceElement e : ar)
                msg.append( "\n   " + e.toString());

            err(msg.toString());
        }
    }

    /**
     * Does the same as setLogLevel.
     */
    public void setLevel(int level) {
        this.log_level = level;
    }
    public int getLevel() {
        return this.log_level;
    }
}
