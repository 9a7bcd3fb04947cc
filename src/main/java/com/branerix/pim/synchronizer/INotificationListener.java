package com.branerix.pim.synchronizer;

import java.io.IOException;

/**
 * Called by a module when an object of its store changes
 *
 * @param <T> generic type which represents the objects which will be synchronized
 */
public interface INotificationListener<T> {

	/**
	 * May be called on the module's notification path; implementations can defer the work to an
	 * executor.
	 */
	void objectChanged(T object) throws DataIntegritySynchronizationException, IOException;
}
