/*
 * A SessionException subtype with only a message, caught by any SessionException handler.
 */
package com.welrerel.omadm.exceptions;

public class ExecutionException extends SessionException{
	
	public ExecutionException(String message){ super(message); }

	private static final long serialVersionUID = 847325995118604581L;

}
