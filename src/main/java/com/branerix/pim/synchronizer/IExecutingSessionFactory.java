package com.branerix.pim.synchronizer;

/**
 * Creates one executing session per module, in the modules' order
 *
 * @param <T> generic type which represents the objects which a session can process
 */
public interface IExecutingSessionFactory<T> {

	/**
	 * The session at index i belongs to modules[i]; trackers and tasks rely on that index.
	 */
	IExecutingSession<T>[] createSessions(IModule<T>[] modules) throws DataIntegritySynchronizationException;
}
