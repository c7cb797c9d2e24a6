/*
 * Checked exception that only wraps another exception as its cause.
 */
package com.welrerel.omadm.exceptions;

public class ApnChangeDefaultException extends Exception {


	public ApnChangeDefaultException(Exception e) {
		super(e);
	}

	private static final long serialVersionUID = 2453546660448407840L;

}
