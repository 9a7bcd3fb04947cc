package com.branerix.pim.synchronizer;

/**
 * Gives access to the objects of a module
 *
 * @param <T> generic type which represents the objects which will be synchronized
 */
public interface ISource<T> {

	/**
	 * @return a reader of all objects
	 */
	IReader<T> getReader() throws DataIntegritySynchronizationException;

	/**
	 * @return a reader of the objects changed since the module was last read
	 */
	IReader<T> getDeltaReader() throws DataIntegritySynchronizationException;

	/**
	 * Fetches single objects by key; used to fill the slots a module's read left empty.
	 */
	IGetter<T> getGetter() throws DataIntegritySynchronizationException;
}
