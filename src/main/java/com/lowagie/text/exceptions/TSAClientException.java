package com.lowagie.text.exceptions;

/**
 * Thrown when a time-stamping authority cannot give a timestamp token; the cause tells why.
 */
public class TSAClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public TSAClientException(Throwable cause) {
		// A null cause throws NullPointerException here; the message is the cause's own.
		super(cause.getMessage(), cause);
	}
}
