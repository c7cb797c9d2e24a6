/*
 * Checked base exception for the session exceptions, which can be built with or without a message.
 */
package com.welrerel.omadm.exceptions;

public class SessionException extends Exception {
	
	public SessionException(){
	}
	
	public SessionException(String message){ super(message); }

	private static final long serialVersionUID = 8921309472128512529L;

	
}
