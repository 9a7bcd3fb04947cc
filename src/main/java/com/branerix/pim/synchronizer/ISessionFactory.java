package com.branerix.pim.synchronizer;

/**
 * Creates the sessions of modules
 *
 * @param <T> generic type which represents the objects which a session can process
 */
public interface ISessionFactory<T> {

	/**
	 * Factories wrap each other; each passes the module down to the one it wraps.
	 */
	ISession<T> createSession(IModule<T> module) throws DataIntegritySynchronizationException;
}
