package com.branerix.pim.synchronizer;

/**
 * Lets an update through only when the update checker requires it; other calls pass on
 *
 * @param <T> generic type which represents the objects which a session can process
 */
public class ConditionalUpdateSessionFactory<T> implements ISessionFactory<T> {

	private final ISessionFactory<T> sessionFactory;
	private final IUpdateChecker<T> updateChecker;

	public ConditionalUpdateSessionFactory(ISessionFactory<T> sessionFactory, IUpdateChecker<T> updateChecker) {
		this.sessionFactory = sessionFactory;
		this.updateChecker = updateChecker;
	}

	public ISession<T> createSession(IModule<T> module) throws DataIntegritySynchronizationException {
		// Only update is changed; create, delete and updateKey pass straight on.
		return new ForwardingSession<T>(sessionFactory.createSession(module)) {
			@Override
			public void update(T object, T currentObject) throws DataIntegritySynchronizationException {
				// A skipped update returns normally, so wrappers above cannot tell it from a
				// written one.
				if (updateChecker.isUpdateRequired(object, currentObject)) {
					session.update(object, currentObject);
				}
			}
		};
	}
}
