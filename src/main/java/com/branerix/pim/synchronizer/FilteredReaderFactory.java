package com.branerix.pim.synchronizer;

import java.io.IOException;
import java.util.Map;

/**
 * Skips the objects that the module's filter memory recognises as the synchronizer's own writes
 *
 * @param <T> generic type which represents the objects which will be read
 */
public class FilteredReaderFactory<T> implements IReaderFactory<T> {

	private final IReaderFactory<T> readerFactory;
	private final Map<IModule<T>, IFilterMemory<T>> filters;

	public FilteredReaderFactory(IReaderFactory<T> readerFactory, Map<IModule<T>, IFilterMemory<T>> filters) {
		this.readerFactory = readerFactory;
		this.filters = filters;
	}

	public IReader<T> createReader(IModule<T> module) throws DataIntegritySynchronizationException {
		final IReader<T> reader = readerFactory.createReader(module);
		// Every module read must have an entry in the filters map; otherwise the first object read
		// fails on a null filter.
		final IFilterMemory<T> filter = filters.get(module);
		return new IReader<T>() {
			public T read() throws DataIntegritySynchronizationException {
				T object = reader.read();
				// Skips any run of echoes; null from the wrapped reader still ends the stream and
				// is never filtered.
				while (object != null && filter.filter(object)) {
					object = reader.read();
				}
				return object;
			}

			public void close() throws IOException {
				reader.close();
			}

			@Override
			public String toString() {
				// Delegates so that logs name the underlying reader.
				return reader.toString();
			}
		};
	}
}
