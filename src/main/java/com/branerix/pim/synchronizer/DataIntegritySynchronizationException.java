/*
 * Checked exception, so every read, write and session call must declare or handle it; the second
 * constructor keeps the underlying cause.
 */
package com.branerix.pim.synchronizer;

/**
 * Reading or writing a module failed
 */
public class DataIntegritySynchronizationException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataIntegritySynchronizationException(String message) {
		super(message);
	}

	public DataIntegritySynchronizationException(String message, Throwable cause) {
		super(message, cause);
	}
}
