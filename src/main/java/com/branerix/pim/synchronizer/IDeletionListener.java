package com.branerix.pim.synchronizer;

/**
 * Told when an object deleted in its module has been deleted from the other modules
 *
 * @param <T> generic type which represents the objects which will be synchronized
 */
public interface IDeletionListener<T> {

	/**
	 * The session passed lets the listener write into a module.
	 */
	void objectDeleted(T object, ISession<T> session) throws DataIntegritySynchronizationException;
}
