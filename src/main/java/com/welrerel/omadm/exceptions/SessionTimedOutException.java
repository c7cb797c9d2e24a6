/*
 * A SessionException subtype that has only the implicit no-argument constructor.
 */
package com.welrerel.omadm.exceptions;

public class SessionTimedOutException extends SessionException {

	private static final long serialVersionUID = 3229519234248473169L;

}
