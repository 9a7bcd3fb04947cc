package com.branerix.pim.synchronizer;

import java.util.HashSet;
import java.util.Set;

/**
 * The first read of each module reads all its objects; later reads come from the wrapped factory
 *
 * @param <T> generic type which represents the objects which will be read
 */
public class DeltaReaderFactory<T> implements IReaderFactory<T> {

	private final IReaderFactory<T> readerFactory;
	/**
	 * Uses the modules' equals and hashCode; the set only grows, one entry per module ever read.
	 */
	private final Set<IModule<T>> readModules = new HashSet<IModule<T>>();

	public DeltaReaderFactory(IReaderFactory<T> readerFactory) {
		this.readerFactory = readerFactory;
	}

	public IReader<T> createReader(IModule<T> module) throws DataIntegritySynchronizationException {
		boolean first;
		synchronized (readModules) {
			// add is true only for a module not seen before, so one caller per module gets the
			// full read.
			first = readModules.add(module);
		}
		return first ? module.getSource().getReader() : readerFactory.createReader(module);
	}
}
