/*
 * Callback for listeners told each time the TEState changes.
 */
package com.symbol.wsm.android.te.ua;

public interface StateChangeListener {
	void onStateChange(TEState newState);
}
