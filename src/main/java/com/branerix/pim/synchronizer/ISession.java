package com.branerix.pim.synchronizer;

import java.io.Closeable;

/**
 * Writes objects into a module
 *
 * @param <T> generic type which represents the objects which a session can process
 */
public interface ISession<T> extends Closeable {

	/**
	 * Failures must be thrown; wrappers rely on that to leave trackers and filter memory
	 * unchanged.
	 */
	void create(T object) throws DataIntegritySynchronizationException;

	/**
	 * @param object new version of the object
	 * @param currentObject the module's current copy
	 */
	void update(T object, T currentObject) throws DataIntegritySynchronizationException;

	/**
	 * @param object the module's own copy
	 */
	void delete(T object) throws DataIntegritySynchronizationException;

	/**
	 * Writes the new key back to the module the object came from
	 */
	void updateKey(T object) throws DataIntegritySynchronizationException;

	/**
	 * SynchronizationTask writes nothing into a read-only session.
	 */
	boolean isReadOnly();
}
