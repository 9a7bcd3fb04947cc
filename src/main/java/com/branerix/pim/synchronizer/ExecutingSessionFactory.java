package com.branerix.pim.synchronizer;

import java.util.concurrent.Executors;

/**
 * Creates one session per module, each with its own single-thread executor
 *
 * @param <T> generic type which represents the objects which a session can process
 */
public class ExecutingSessionFactory<T> implements IExecutingSessionFactory<T> {

	private final ISessionFactory<T> sessionFactory;

	public ExecutingSessionFactory(ISessionFactory<T> sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	@SuppressWarnings("unchecked")
	public IExecutingSession<T>[] createSessions(IModule<T>[] modules) throws DataIntegritySynchronizationException {
		// Generic arrays cannot be created, hence the raw array and the unchecked warning.
		IExecutingSession<T>[] sessions = new IExecutingSession[modules.length];
		for (int i = 0; i < modules.length; i++) {
			// One single-thread executor per module runs that module's tasks in submission order
			// while modules run in parallel.
			sessions[i] = new ExecutingSession<T>(sessionFactory.createSession(modules[i]), Executors.newSingleThreadExecutor());
		}
		return sessions;
	}
}
