package com.branerix.pim.synchronizer;

/**
 * Creates the reader of a module
 *
 * @param <T> generic type which represents the objects which will be read
 */
public interface IReaderFactory<T> {

	/**
	 * Each call gives a new reader, which the caller must close.
	 */
	IReader<T> createReader(IModule<T> module) throws DataIntegritySynchronizationException;
}
