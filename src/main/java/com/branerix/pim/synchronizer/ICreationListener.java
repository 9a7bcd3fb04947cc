package com.branerix.pim.synchronizer;

/**
 * Told when an object of its module has been created in the other modules
 *
 * @param <T> generic type which represents the objects which will be synchronized
 */
public interface ICreationListener<T> {

	/**
	 * The session passed lets the listener write into a module.
	 */
	void objectCreated(T object, ISession<T> session) throws DataIntegritySynchronizationException;
}
