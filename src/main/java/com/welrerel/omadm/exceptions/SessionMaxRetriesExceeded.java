/*
 * A SessionException subtype with no message and no fields of its own.
 */
package com.welrerel.omadm.exceptions;

public class SessionMaxRetriesExceeded extends SessionException {

	private static final long serialVersionUID = 1529000199052781578L;
	
	
	

}
