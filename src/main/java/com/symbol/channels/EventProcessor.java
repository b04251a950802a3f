/*
 * Three-method contract: post an event with any number of parameters, process events, and reset
 * stored data.
 */
package com.symbol.channels;

public interface EventProcessor {
	public void postEvent(Object... params);
	public void processEvent();
	public void resetData();
}
