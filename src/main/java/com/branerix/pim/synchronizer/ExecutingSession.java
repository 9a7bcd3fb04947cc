package com.branerix.pim.synchronizer;

import java.util.concurrent.ExecutorService;

/**
 * Session that passes every call on and holds the executor its tasks run on.
 */
class ExecutingSession<T> extends ForwardingSession<T> implements IExecutingSession<T> {

	private final ExecutorService executorService;

	ExecutingSession(ISession<T> session, ExecutorService executorService) {
		super(session);
		// Held so that wrapping sessions can pass the same executor on.
		this.executorService = executorService;
	}

	public ExecutorService getExecutorService() {
		return executorService;
	}
}
