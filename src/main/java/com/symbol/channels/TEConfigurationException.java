/*
 * Checked exception that carries only a text message.
 */
package com.symbol.channels;

public class TEConfigurationException extends Exception {	

	
	private static final long serialVersionUID = -393443053048837142L;

	public TEConfigurationException(String message) {
		super(message);
	}

}
