package com.branerix.pim.synchronizer;

/**
 * Reads the objects changed since the module was last read
 *
 * @param <T> generic type which represents the objects which will be read
 */
public class DefaultDeltaReaderFactory<T> implements IReaderFactory<T> {

	public IReader<T> createReader(IModule<T> module) throws DataIntegritySynchronizationException {
		// Each call gives a new delta reader, which the caller closes.
		return module.getSource().getDeltaReader();
	}
}
