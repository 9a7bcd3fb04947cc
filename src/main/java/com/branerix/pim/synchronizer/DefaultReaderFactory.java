package com.branerix.pim.synchronizer;

/**
 * Reads all objects of a module
 *
 * @param <T> generic type which represents the objects which will be read
 */
public class DefaultReaderFactory<T> implements IReaderFactory<T> {

	public IReader<T> createReader(IModule<T> module) throws DataIntegritySynchronizationException {
		// Each call gives a new full reader, which the caller closes.
		return module.getSource().getReader();
	}
}
