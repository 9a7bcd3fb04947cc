package com.branerix.pim.synchronizer;

/**
 * Creates the module's own session
 *
 * @param <T> generic type which represents the objects which a session can process
 */
public class DefaultSessionFactory<T> implements ISessionFactory<T> {

	public ISession<T> createSession(IModule<T> module) throws DataIntegritySynchronizationException {
		// Each call asks the module for a new session, which the caller closes.
		return module.createSession();
	}
}
