/*
 * An ExecutionException that carries only a message, so SessionException handlers also catch it.
 */
package com.welrerel.omadm.exceptions;

public class BadCredentialsException extends ExecutionException {
	
	public BadCredentialsException(String message){ super(message); }

	private static final long serialVersionUID = 2916806680311882039L;

}
