/*
 * Checked exception carrying the message of a failed audio file playback setup.
 */
package com.symbol.service;

public class TEAudioManagerException extends Exception {

	private static final long serialVersionUID = 6234408936352795850L;

	public TEAudioManagerException()
	{
		super();
	}

	TEAudioManagerException(String str)
	{
		super(str);
	}
}
