package com.branerix.pim.synchronizer;

/**
 * Calculates the merged version of the copies of one key
 *
 * @param <T> generic type which represents the objects which will be synchronized
 */
public interface IMerger<T> {

	/**
	 * @param objects one slot per module, empty slots are null
	 * @return the merged object, may be null
	 */
	T merge(T[] objects);
}
