package com.branerix.pim.synchronizer;

/**
 * Remembers the objects written into a module, to recognise them when they are read back
 *
 * @param <T> generic type which represents the objects which will be synchronized
 */
public interface IFilterMemory<T> {

	/**
	 * Called after each successful create or update into the module.
	 */
	void remember(T object);

	/**
	 * @return true when the object read is an echo of our own write
	 */
	boolean filter(T object);
}
