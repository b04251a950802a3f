/*
 * Watches one path and turns matching file events into CONFIGURATION_XML_CHANGED events for the
 * state machine. Config observers react to a finished write or to the file being moved or deleted;
 * other observers react only to deletions. Each matching event first queues the file type in a
 * static FIFO shared by all instances, and only then posts the event. This way the type is already
 * waiting to be read with pollEvent when the event is handled.
 */
package com.symbol.wsm.android.te.ua;

import android.os.FileObserver;

import com.symbol.wsm.android.tools.Log;

import java.util.LinkedList;
import java.util.Queue;

public class TEFileObserver extends FileObserver
{
	/**
	 * Config mask: fires after a writer closes the file, or when the entry is moved out or the
	 * watched path itself is deleted or moved.
	 */
	private static int  eventToTakeActionCONFIG = FileObserver.CLOSE_WRITE | FileObserver.MOVED_FROM | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF;
	private static int  eventToTakeActionLOG = FileObserver.DELETE | FileObserver.DELETE_SELF;

	/**
	 * Shared by every instance and guarded by lockObject, so types from several observers queue up
	 * in arrival order.
	 */
	private static Queue<FILE_TYPE> list = new LinkedList<FILE_TYPE>();
	private static Object lockObject = new Object();

	public enum FILE_TYPE
	{
		CONFIG_FILE, LOG_FILE, CDR_FILE
	};

	private String absolutePathName;
	/**
	 * Same mask as the one given to the superclass; onEvent reuses it to decide whether to act.
	 */
	private int eventToTakeAction = 0;
	int oldEvent;
	/**
	 * For log observers this briefly becomes CDR_FILE for one event and is then reset to LOG_FILE.
	 */
	private FILE_TYPE type;
	
	public void _startWatching()
	{
		Log.te.dbg("TEFileObserver startWatching....");
		startWatching();
	}

	public void _stopWatching()
	{
		Log.te.dbg("TEFileObserver stopWatching....");
		stopWatching();
	}

	public TEFileObserver(String path, int eventForAction, FILE_TYPE _type)
	{
		super(path, _type == FILE_TYPE.CONFIG_FILE ? eventToTakeActionCONFIG : eventToTakeActionLOG);
		eventToTakeAction = _type == FILE_TYPE.CONFIG_FILE ? eventToTakeActionCONFIG : eventToTakeActionLOG;
		absolutePathName = path;
		type = _type;
	}

	/**
	 * Matches exact values only, so an event with more than one bit set maps to the empty string.
	 */
	String getEventType(int event)
	{
		String etype = "";
		switch (event)
		{
		case FileObserver.ACCESS:
			etype = "ACCSES";
			break;
		case FileObserver.ATTRIB:
			etype = "ATTRIB";
			break;
		case FileObserver.CLOSE_NOWRITE:
			etype = "CLOSE_NOWRITE";
			break;
		case FileObserver.CLOSE_WRITE:
			etype = "CLOSE_WRITE";
			break;
		case FileObserver.CREATE:
			etype = "CREATE";
			break;
		case FileObserver.DELETE:
			etype = "DELETE";
			break;
		case FileObserver.DELETE_SELF:
			etype = "DELETE_SELF";
			break;
		case FileObserver.MODIFY:
			etype = "MODIFY";
			break;
		case FileObserver.MOVED_FROM:
			etype = "MOVED_FROM";
			break;
		case FileObserver.MOVED_TO:
			etype = "MOVED_TO";
			break;
		case FileObserver.MOVE_SELF:
			etype = "MOVE_SELF";
			break;
		case FileObserver.OPEN:
			etype = "OPEN";
			break;
		default:
			break;
		}
		return etype;
	}

	public static void addEvent(FILE_TYPE _type)
	{
		synchronized (lockObject)
		{
			list.offer(_type);
		}
	}

	/**
	 * Returns null when nothing is queued.
	 */
	public static FILE_TYPE pollEvent()
	{
		synchronized (lockObject)
		{
			return list.poll();
		}
	}

	@Override
	public void onEvent(int event, String path)
	{
		boolean take_action = false;
		// Keeps only the event bits, dropping flag bits so the mask test and getEventType see plain
		// event values.
		event = event & ALL_EVENTS;
		if(absolutePathName == null)
			return;
		// Example: a LOG_FILE observer receiving CLOSE_WRITE gets 0 here; the event is still
		// logged below but triggers nothing.
		if ((eventToTakeAction & event) != 0)
			take_action = true;
	
		Log.te.dbg("TEFileObserver-onEvent = 0x" + Integer.toHexString(event) + " : " + getEventType(event) +  " : " + path + " : " + absolutePathName + " : " +eventToTakeAction + " : " +event);
		
		if (take_action)
		{
			// Locks the instance because type is changed and restored within this block.
			synchronized(this)
			{
				// path is null for events on the watched path itself
				if (type == FILE_TYPE.LOG_FILE && path != null)
				{
					// A deleted file in a log directory ending in _PTT_cdr.csv is reported as
					// CDR_FILE, a .bck file is ignored entirely, and anything else is reported as
					// LOG_FILE.
					if (path.endsWith("_PTT_cdr.csv"))
					{
						type = FILE_TYPE.CDR_FILE;
					}
					else if (path.endsWith(".bck"))
					{
						return;
					}
				}
				Log.te.inf(" Configuration XML Changed, posting ConfigChange State "+type);
				addEvent(type);
				// Restores LOG_FILE so that the CDR switch above lasts for only this one event.
				if(type != FILE_TYPE.CONFIG_FILE)
					type = FILE_TYPE.LOG_FILE;
				TEStateMachine.getInstance().postEvent(TEStateEvent.CONFIGURATION_XML_CHANGED);
			}
		}
	}
}
