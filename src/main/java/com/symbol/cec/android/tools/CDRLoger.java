/*
 * Appends call detail records as CSV rows to one file per device in the profile's log directory on
 * external storage. The file is named from the device model and the MAC address, with colons
 * turned into underscores. A lazily built singleton keeps one PrintStream open between calls. log
 * reads the size limit, rolls the file once the running character count passes it, reopens the
 * printer and appends a formatted row. A roll copies the file to an _PTT_OLD_cdr.csv sibling and
 * deletes the original only after the copy succeeds. updateLog holds the class lock, which
 * resetLog also takes.
 */
package com.symbol.cec.android.tools;

import android.os.Build;
import android.os.Environment;
import android.text.format.DateFormat;

import com.symbol.channels.CDR;
import com.symbol.channels.TEConfiguration;
import com.symbol.service.WPhone;
import com.symbol.wsm.android.te.ua.NetworkObserver;
import com.symbol.wsm.android.te.ua.TEStateMachine;
import com.symbol.wsm.android.tools.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.channels.FileChannel;

public class CDRLoger {
	private PrintStream printer;
	/**
	 * Compared against counterSize. 0 means not yet read, so log loads it from the profile's
	 * cdrSize times 1024: for example, 64 becomes 65536.
	 */
	private int logFileSize = 0;
	private static CDRLoger instance = null;

	/**
	 * Counts the characters written since the file was opened or reset, without line separators or
	 * a fresh header. It is seeded from the file's byte length when an existing file is reopened.
	 */
	private long counterSize = 0;
	private static long uniqueCallID = 0;

	private CDRLoger() {
	}

	public static CDRLoger getInstance() {
		if (instance == null)
			instance = new CDRLoger();
		return instance;
	}

	public static long getUniqueCallID() {
		// Pre-increment, so the first ID handed out is 1.
		return ++uniqueCallID;
	}

	public String getCDRLogName() {
		return (Environment.getExternalStorageDirectory() + File.separator
				+ WPhone.getProfile().getStr(TEConfiguration.ApplicationConfigs.logDir) + File.separator
				+ getCDRLogFileName() + "_PTT_cdr.csv");
	}

	public void log(Object object) {
		if (logFileSize == 0)
			logFileSize = WPhone.getProfile().getInt(TEConfiguration.ApplicationConfigs.cdrSize) * 1024;
		// The test is strictly greater and runs before writing, so a file can pass the limit by
		// one row before the next call rolls it.
		if (counterSize > logFileSize )
			resetLog();
		if (printer == null) {
			// After a reset the printer is null, so the row goes to a newly opened file. That file
			// gets a header if the old one was deleted.
			printer = createLogPrinter(getCDRLogName());
		}
		String str = toFormatedString(object);
		// If opening failed, the row is dropped and the count is unchanged; the next call tries to
		// open again.
		if (printer != null){
			printer.println(str);
			counterSize += str.length();
		}
	}

	public void resetLog() {
		// Under the class lock that updateLog holds, so a reset from the app's directory observer
		// does not close the printer between a new file's header and its row.
		synchronized (CDRLoger.class) {
			if (printer != null) {
				printer.flush();
				printer.close();
				printer = null;
			}
			// If the directory cannot be made, the printer stays closed and the count is kept, so
			// the next log call tries to reopen.
			if (createDirectory()){
				TEStateMachine.getInstance().startFileObserver();
				String filename = Environment.getExternalStorageDirectory()
						+ File.separator
						+ WPhone.getProfile().getStr(TEConfiguration.ApplicationConfigs.logDir) + File.separator
						+ Build.MODEL + "_"
						+ NetworkObserver.getInstance().getMACAddress().replace(":", "_");

				File file = new File(filename + "_PTT_cdr.csv");
				if (file.exists()) {
					// A reset below the limit only closes the printer and zeroes the count;
					// reopening then seeds the count again from the file length.
					if (counterSize > logFileSize) {
						// copyFiles truncates the destination, so only one earlier generation is
						// kept.
						File newFile = new File(filename + "_PTT_OLD_cdr.csv");
						// The rows are deleted only once they are in the old file.
						if (this.copyFiles(file, newFile))
							file.delete();
					}
				}
				counterSize = 0;
			}
		}
	}
	
	private boolean createDirectory() {
		File dirpath = new File(Environment.getExternalStorageDirectory() + File.separator +
								 WPhone.getProfile().getStr(TEConfiguration.ApplicationConfigs.logDir));
		if (dirpath.exists())
			return true;
		else 
			return dirpath.mkdir();
	}
	
	/**
	 * The class lock serializes every caller and keeps resetLog out while a row is written; the
	 * record is then echoed to the debug log.
	 */
	public static synchronized void updateLog(CDR cdr){
		if (instance == null)
			instance = CDRLoger.getInstance();
		instance.log(cdr);
		Log.te.dbg2(Log.Module.CDR.name(), cdr.toString());
	}

	public void setLogSize(int size) {
		logFileSize = size;
	}

	private PrintStream createLogPrinter(String fileName) {
		try {
			if (createDirectory())
				TEStateMachine.getInstance().startFileObserver();
			File file = new File(fileName);
			boolean b = file.exists();
			// Opens in append mode so rows are kept across restarts; the field is assigned here as
			// well as returned.
			printer = new PrintStream(new FileOutputStream(file, true));
			if (!b) {
				// Write column names to CDR file
				printer.write("Call ID, Profile Id, Call Type, Call Direction, Source, Destination, Port, Start Timestamp, Duration (sec), Packets Rcvd/Sent, Packets Recovered, Packets Lost, Packets Played, Call Start Mode, Call Missed Reason, Call End Mode\n".getBytes());
			} else {
				counterSize = file.length();
			}
		} catch (Exception e) {
			Log.te.pe(e);
		}
		return printer;
	}

	private String toFormatedString(Object object) {
		CDR cdr = (CDR) object;
		// HH gives a 24-hour clock, so a 2:05 PM start prints as 14:05:00.
		final String hour = "MM/dd/yyyy HH:mm:ss";

		CharSequence time = DateFormat.format(hour, cdr.getStartTime());
		StringBuffer buffer = new StringBuffer();
		buffer.append(cdr.getCallID() + ",");
		buffer.append(cdr.getProfileID() + ",");
		buffer.append(cdr.getCallType() + ",");
		buffer.append(cdr.getCallDirection() + ",");
		buffer.append(cdr.getSourceIP() + ",");
		buffer.append(cdr.getDestinationIP() + ",");
		buffer.append(cdr.getPort() + ",");
		buffer.append(time + ",");
		// Converts milliseconds to seconds as a float: a call from 1000 to 3500 prints 2.5.
		buffer.append((cdr.getEndTime() - cdr.getStartTime()) / (float) 1000 + ",");
		buffer.append(cdr.getReceivedPackets() + ",");
		buffer.append(cdr.getRecoveredPackets() + ",");
		buffer.append(cdr.getLostPackets() + ",");
		// Packets Played is received plus recovered minus lost: 100 + 3 - 5 = 98.
		buffer.append(cdr.getReceivedPackets() + cdr.getRecoveredPackets() - cdr.getLostPackets() + ",");
		buffer.append(cdr.getStartCallMode() + ",");
		buffer.append(cdr.getMissedCallReason() + ",");
		buffer.append(cdr.getEndCallMode());

		return buffer.toString();
	}

	/**
	 * Shifts numbered copies of filename+suffix up by one, starting from the highest. With base
	 * and base1 present, the search stops at 2. Then i = 2 copies base1 to base2, and i = 1 copies
	 * base to base1, leaving base in place. Copy errors are logged inside copyFiles and do not
	 * stop the loop.
	 */
	public void doBackup(String filename, String suffix) {
		int oldBackup = 0;

		// Checking max backup file index
		while (true) {
			File backupFile;
			if (oldBackup == 0)
				backupFile = new File(filename + suffix);
			else
				backupFile = new File(filename + oldBackup + suffix);
			if (!backupFile.exists())
				break;
			oldBackup++;
		}

		for (int i = oldBackup; i > 0; i--) {
			try {
				if (i == 1) {
					String src = filename + suffix;
					String dest = filename + i + suffix;
					this.copyFiles(new File(src), new File(dest));
					Log.te.dbg2(Log.Module.CDR.name(), "Moving the files " + src + " to " + dest);
				} else {
					String src = filename + (i - 1) + suffix;
					String dest = filename + i + suffix;
					this.copyFiles(new File(src), new File(dest));
					Log.te.dbg2(Log.Module.CDR.name(), "Moving the files " + src + " to " + dest);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.te.pe(e);
			}
		}
	}

	/**
	 * Same stem that resetLog builds inline, so both name the same file.
	 */
	private String getCDRLogFileName() {
		return Build.MODEL + "_" + NetworkObserver.getInstance().getMACAddress().replace(":", "_");
	}
	
	/**
	 * The destination is truncated. Errors are logged and make it return false, and both channels
	 * are closed in every case.
	 */
	private boolean copyFiles(File src, File dest){
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		boolean copied = false;
		try {
			inChannel = new FileInputStream(src).getChannel();
			outChannel = new FileOutputStream(dest).getChannel();
			outChannel.transferFrom(inChannel, 0, inChannel.size());
			copied = true;
		} catch (Exception e) {
			e.printStackTrace();
			Log.te.pe(e);
		} finally {
			if (inChannel != null) {
				try {
					inChannel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (outChannel != null) {
				try {
					outChannel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}				
		return copied;
	}
}
