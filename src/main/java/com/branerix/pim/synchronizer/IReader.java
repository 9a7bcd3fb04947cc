package com.branerix.pim.synchronizer;

import java.io.Closeable;

/**
 * Reads objects one by one
 *
 * @param <T> generic type which represents the objects which will be read
 */
public interface IReader<T> extends Closeable {

	/**
	 * @return the next object, null at the end
	 */
	T read() throws DataIntegritySynchronizationException;
}
