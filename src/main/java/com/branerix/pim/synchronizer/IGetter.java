package com.branerix.pim.synchronizer;

import java.io.Closeable;

/**
 * Gets objects by key
 *
 * @param <T> generic type which represents the objects which will be read
 */
public interface IGetter<T> extends Closeable {

	/**
	 * @return the object of the key, null when absent
	 */
	T get(String key) throws DataIntegritySynchronizationException;
}
