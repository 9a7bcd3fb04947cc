package com.branerix.pim.synchronizer;

import java.util.concurrent.Callable;

/**
 * Brings a module's copy of an object in line with the merged object
 *
 * @param <T> generic type which represents the objects which will be synchronized
 */
public class SynchronizationTask<T extends ISynchronizable> implements Callable<Object> {

	private final ISession<T> session;
	private final T object;
	private final T currentObject;

	/**
	 * @param session session of the module
	 * @param object the merged object
	 * @param currentObject the module's copy, null when it has none
	 */
	public SynchronizationTask(ISession<T> session, T object, T currentObject) {
		this.session = session;
		this.object = object;
		this.currentObject = currentObject;
	}

	public Object call() throws DataIntegritySynchronizationException {
		// Same instance means the module already holds the merged object itself, so nothing is
		// written.
		if (session.isReadOnly() || object == null || object == currentObject) {
			return null;
		}
		if (object.isDeleted()) {
			// A delete needs a live copy; a missing or already deleted copy is left alone.
			if (currentObject != null && !currentObject.isDeleted()) {
				session.delete(currentObject);
			}
		} else if (currentObject == null) {
			session.create(object);
		} else if (!object.equals(currentObject)) {
			session.update(object, currentObject);
		}
		return null;
	}
}
