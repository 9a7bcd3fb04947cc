/*
 * Wraps any cause in an unchecked exception, so a synchronization failure can cross methods that
 * declare no checked exceptions.
 */
package com.branerix.pim.synchronizer;

/**
 * Unchecked failure of the synchronization
 */
public class TechnicalSynchronizationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TechnicalSynchronizationException(Throwable cause) {
		super(cause);
	}
}
