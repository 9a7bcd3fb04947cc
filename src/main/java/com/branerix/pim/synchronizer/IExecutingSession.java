package com.branerix.pim.synchronizer;

import java.util.concurrent.ExecutorService;

/**
 * A session whose tasks run on its own executor
 *
 * @param <T> generic type which represents the objects which a session can process
 */
public interface IExecutingSession<T> extends ISession<T> {

	/**
	 * This session's tasks are submitted here; wrappers pass the same executor on.
	 */
	ExecutorService getExecutorService();
}
