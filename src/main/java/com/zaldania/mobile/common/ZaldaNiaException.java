/*
 * Checked exception that either wraps another exception as its cause or carries only a message.
 */
package com.zaldania.mobile.common;

public class ZaldaNiaException extends Exception {

	private static final long serialVersionUID = -9143085180934686633L;

	public ZaldaNiaException(Exception e) {
		super(e);
	}

	public ZaldaNiaException(String msg) {
		super(msg);
	}
}
