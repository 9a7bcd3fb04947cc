package com.branerix.pim.synchronizer;

import java.io.Closeable;

/**
 * Synchronizes one changed object into the other modules
 *
 * @param <T> generic type which represents the objects which will be synchronized
 */
public interface IPushNotifier<T> extends Closeable {

	/**
	 * Declares no checked exception; failures are handled inside or escape unchecked.
	 */
	void synchronize(T object);
}
