/*
 * Holds process-wide statics for the PTT service: the Android context used to register receivers,
 * send broadcasts and read Wi-Fi info, the shared PhoneProfile, and the DLog logger. Loading the
 * class loads the native G729 and NetVox libraries and initialises the codec, so the first
 * reference to WPhone pays that cost. initLogging creates or adjusts the logger. When a log file
 * is wanted, it builds the file name from external storage, the profile's log directory, the
 * device model and the MAC address, and it keeps one backup of the previous log. The context must
 * be assigned before receivers are registered or toasts are shown.
 */
package com.symbol.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;

import com.symbol.cec.android.tools.DLog;
import com.symbol.channels.TEConfiguration;
import com.symbol.channels.TEConfigurationManager;
import com.symbol.wsm.LibNetVox;
import com.symbol.wsm.android.audio.G729;
import com.symbol.wsm.android.phone.PhoneProfile;
import com.symbol.wsm.android.tools.Log;
import com.symbol.wsm.android.transport.StunSocket;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class WPhone {
    /**
     * Both version fields are set to "2" in the static initialiser.
     */
    public static String version;
    public static String version_label;

    public static String getLogFileName() {
    	return logFileName;
    }
    /**
     * Shared logger, which initLogging also assigns to Log.sip and Log.te. It is null until
     * initLogging runs and again after removeStream.
     */
    private static DLog teLog = null;
    private static String fileName = null;
    /**
     * Stays empty until a log file stream has been opened.
     */
    private static String logFileName = "";
    /**
     * Set as a side effect of getPTTLogFileName.
     */
    private static String dirname;
    public static Context context = null;

    private static PhoneProfile profile = null;
    static{
        // Each native library is loaded before any Java call into it: first the G729 library, then
        // its coder (with VAD disabled) and decoder are initialised, then NetVox is loaded and
        // configured.
        System.out.println("WPhone: load G729 codec library");
        System.loadLibrary("G729JNI");

        // init G729 coder
        G729.initCoder(G729.VAD_DISABLED);
        G729.initDecoder();

		System.out.println("WPhone: load noise library");
        System.loadLibrary("NetVoxJNI");

		System.out.println("WPhone: configure noise library");
        LibNetVox.configure();

		StunSocket.isAndroid = true;
        version = "2";
        version_label = "2";
    }

    /**
     * Makes sure a profile object exists, then returns the configuration manager's result from
     * loading the configuration.
     */
    public static boolean loadProfile(){
        if (profile == null)
            profile = new PhoneProfile();
        return TEConfigurationManager.getInstance().loadConfiguration();
    }

    /**
     * Lazily creates a PhoneProfile, so this method never returns null, even after
     * setProfile(null).
     */
    public static PhoneProfile getProfile(){
        if (profile == null)
            profile = new PhoneProfile();
        return profile;
    }

    public static void setProfile(PhoneProfile newProfile){
        profile = newProfile;
    }

    /**
     * Has three paths. An existing logger at or below Log.NON keeps its object but has its file
     * stream flushed, closed and dropped. An existing logger with an open stream and a higher
     * level only gets its level changed. In every other case a logger is created if needed and a
     * file stream is opened. Synchronized because it swaps the shared logger and its stream.
     */
    public static synchronized void initLogging(int log_level) {
        PrintStream out_stream = null;
        System.out.println("PTT: initLogging: " + WPhone.dirname + " :: "+teLog);
        if(teLog != null && log_level <= Log.NON){
            teLog.setLevel(log_level);
            if(teLog.getStream() != null) {
                teLog.getStream().flush();
                teLog.getStream().close();
                teLog.setStream(null);
            }
        }
        else if(teLog != null && log_level > Log.NON && teLog.getStream() != null) {
            // Log was already initialized and we just need set the level.
            // Stream is already open.
            teLog.setLevel(log_level);
        }
        else {
            if(teLog == null){
                teLog = new DLog(null, "PTT");
                // A new logger at or below NON is published to Log with stdout output and returns
                // before any file is touched.
                if(log_level <= Log.NON) {
                    teLog.setLevel(log_level);
                    Log.sip = Log.te = teLog;
                    teLog.dumpToStdout(true);
                    //No need to create a file, returing here
                    return;
                }
            }
            // Without mounted external storage the stream stays null, so the logger only dumps to
            // stdout.
            if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                try {
                    String fn = getPTTLogFileName();
                    String fnb = fn + ".bck";
                    boolean append = false;
                    try {
                        File f = new File(fn); // This is the current log file
                        File fb = new File(fnb); // This is the backup of the log file

                        // Keeps at most two logs: the previous run's file becomes the .bck file,
                        // replacing any older backup. If no current file exists, a file with the
                        // legacy name (model only) is moved to the current name, and the new
                        // stream appends to it instead of truncating it.
                        if(f.exists()) {
                            // The current log exists. Rename to backup file.
                            if (fb.exists()) {
                                //Deleting pre-existing backup of the log
                                //We just keep 2 logs, so delete the old one
                                fb.delete();
                            }
                            // Rename the current log file as backup
                            f.renameTo(fb);
                        } else {
                            // The current log file does not exists
                            // Check for the old log file naming convention
                            File fileLegacy = new File(dirname + File.separator + Build.MODEL + "_PTT_log.txt");
                            if(fileLegacy.exists()) {
                                // Old log file naming convention exists
                                // Rename to the current naming convention
                                fileLegacy.renameTo(f);
                                // Since we are using the old log with the new naming convention
                                // Appending to the old log to be safe.
                                append = true;
                            }
                        }
                    } catch (Exception e) {
                        // A failure while backing up is only logged, and the new stream is still
                        // opened.
                        System.out.println("Failed to backup log file: " + fn);
                        Log.te.pe(e);
                    }

                    // append is false unless a legacy file was taken over, so a normal start
                    // truncates the log file.
                    out_stream = new PrintStream(new FileOutputStream(fn, append));
                    logFileName = fn;
                } catch (IOException e) {
                    System.out.println("Failed to create log file: " + WPhone.fileName );
                    e.printStackTrace();
                    Log.te.pe(e);
                }
            }
            else {
                android.util.Log.e("PTT", "PTT Express: sdcard is not available, Not opening log file");
            }

            teLog.setStream(out_stream);
            teLog.setLevel(log_level);
            Log.sip = Log.te = teLog;
            teLog.dumpToStdout(true);
        }
    }

    
    /**
     * Builds dirname from the external storage path and the profile's logDir setting, and creates
     * that one directory level if it is missing. The file is then named model_mac_PTT_log.txt, or
     * model_PTT_log.txt when no MAC address is known. Every colon in the returned path becomes an
     * underscore, for example aa:bb becomes aa_bb, while the fileName field keeps the colons.
     */
    public static String getPTTLogFileName() {
    	dirname = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + WPhone.getProfile().getStr(TEConfiguration.ApplicationConfigs.logDir) ;
        File dir = new File(dirname);
        boolean ret;
        if(!dir.exists()){
            ret = dir.mkdir();
            if(!ret)
                System.out.println("Failed to create log directory: " + dirname);
        }

        String mac =  getMACAddress();
        // The literal string "null" is also treated as having no MAC address.
        if(mac != null && !mac.equals("null") && mac.length() > 0){
            WPhone.fileName = dirname + File.separator +Build.MODEL + "_"+ mac + "_PTT_log.txt";
        }
        else WPhone.fileName = dirname + File.separator+ Build.MODEL + "_PTT_log.txt";

        Log.te.dbg2("WPhone", " Log file used for Logging is " + WPhone.fileName + " :::: " + mac + " Context:" + WPhone.context);
        
        return fileName.replace(":", "_");
    }

    /**
     * Matches the five level names without regard to case. Any other string, for example
     * "Verbose", falls back to Log.NON.
     */
    public static int logLevelString2Int(String log_level){
        int ilevel = Log.NON;
        if(log_level.equalsIgnoreCase("None"))
            ilevel = Log.NON;
        else if(log_level.equalsIgnoreCase("Error"))
            ilevel = Log.ERR;
        else if(log_level.equalsIgnoreCase("Warning"))
            ilevel = Log.WRN;
        else if(log_level.equalsIgnoreCase("Info"))
            ilevel = Log.INF;
        else if(log_level.equalsIgnoreCase("Debug"))
            ilevel = Log.DBG;

        return ilevel;
    }

    /**
     * Returns an empty string when context is null, and otherwise whatever WifiInfo reports.
     */
    private static String getMACAddress(){
        String address = "";
        if(context != null){
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info  = manager.getConnectionInfo();
            address = info.getMacAddress();
            WPhone.teLog.dbg2("WPhone", " Getting MAC Address : "+ address);
        }

        return address;
    }

    /**
     * Closes the file stream and clears the logger, so the next initLogging builds a new one.
     */
    public static void removeStream(){
        if(teLog.getStream() != null)
            teLog.getStream().close();
        teLog.setStream(null);
        teLog = null;
    }

    /**
     * Registers on the application context, so the registration is not tied to one component's
     * lifetime. Unregistering must pass the same receiver object.
     */
    public static void registerIntentReceivers(BroadcastReceiver concernedReceiver, IntentFilter intentFilter) {
        context.getApplicationContext().registerReceiver(concernedReceiver,intentFilter);
    }

    public static void unRegisterIntentReceivers(BroadcastReceiver concernedReceiver) {
        context.getApplicationContext().unregisterReceiver(concernedReceiver);
    }

    /**
     * Uses message when one is given, and otherwise the string resource stringId.
     */
    public static void showToast(String message, int stringId) {
        String msg = (message == null ? context.getResources().getString(stringId) : message);
        SystemService.getInstance().showToast(msg);
    }
}
