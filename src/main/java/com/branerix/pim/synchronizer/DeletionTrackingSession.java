package com.branerix.pim.synchronizer;

/**
 * Passes every call on and tells the deletion tracker of each delete
 *
 * @param <T> generic type which represents the objects which will be synchronized
 */
public class DeletionTrackingSession<T extends ISynchronizable> extends ExecutingSession<T> {

	private final T mergedObject;
	private final DeletionTracker<T> deletionTracker;

	public DeletionTrackingSession(IExecutingSession<T> session, T mergedObject, DeletionTracker<T> deletionTracker) {
		super(session, session.getExecutorService());
		this.mergedObject = mergedObject;
		this.deletionTracker = deletionTracker;
	}

	@Override
	public void delete(T object) throws DataIntegritySynchronizationException {
		// The tracker hears only after the delete returns; a failing delete throws first and the
		// copy stays counted as remaining.
		session.delete(object);
		deletionTracker.objectDeleted(mergedObject, object);
	}
}
