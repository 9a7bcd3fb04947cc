package com.branerix.pim.synchronizer;

/**
 * Decides whether an update is written
 *
 * @param <T> generic type which represents the objects which will be synchronized
 */
public interface IUpdateChecker<T> {

	/**
	 * Returning false skips the update without error, as if it had been written.
	 */
	boolean isUpdateRequired(T object, T currentObject);
}
