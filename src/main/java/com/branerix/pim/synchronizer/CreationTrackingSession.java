package com.branerix.pim.synchronizer;

/**
 * Passes every call on and tells the creation tracker of each create
 *
 * @param <T> generic type which represents the objects which will be synchronized
 */
public class CreationTrackingSession<T> extends ExecutingSession<T> {

	private final CreationTracker<T> creationTracker;
	private final int index;

	public CreationTrackingSession(IExecutingSession<T> session, CreationTracker<T> creationTracker, int index) {
		// Takes the wrapped session's executor, so its tasks stay on the same executor.
		super(session, session.getExecutorService());
		this.creationTracker = creationTracker;
		this.index = index;
	}

	@Override
	public void create(T object) throws DataIntegritySynchronizationException {
		// The tracker hears only after the create returns; a failing create throws first and the
		// index stays missing.
		session.create(object);
		creationTracker.objectCreated(object, index);
	}
}
