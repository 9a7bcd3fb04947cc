package com.branerix.pim.synchronizer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

/**
 * Submits each notification to the shared executor, so that pushes run one at a time with the
 * scheduled synchronizations
 *
 * @param <T> generic type which represents the objects which will be synchronized
 */
public class DelayingNotificationListener<T> implements INotificationListener<T> {

	private final ExecutorService executorService;
	private final INotificationListener<T> notificationListener;

	public DelayingNotificationListener(ExecutorService executorService, INotificationListener<T> notificationListener) {
		this.executorService = executorService;
		this.notificationListener = notificationListener;
	}

	public void objectChanged(final T object) {
		// The future is not kept, so the module's callback returns before the push runs and gets
		// no result from it.
		executorService.submit(new Callable<Object>() {
			public Object call() throws Exception {
				notificationListener.objectChanged(object);
				return null;
			}
		});
	}
}
