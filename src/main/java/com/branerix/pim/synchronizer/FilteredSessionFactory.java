package com.branerix.pim.synchronizer;

import java.util.Map;

/**
 * Remembers each object the session creates or updates in the module's filter memory, so that
 * reading it back can be recognised as an echo of our own write
 *
 * @param <T> generic type which represents the objects which a session can process
 */
public class FilteredSessionFactory<T> implements ISessionFactory<T> {

	private final ISessionFactory<T> sessionFactory;
	private final Map<IModule<T>, IFilterMemory<T>> filters;

	public FilteredSessionFactory(ISessionFactory<T> sessionFactory, Map<IModule<T>, IFilterMemory<T>> filters) {
		this.sessionFactory = sessionFactory;
		this.filters = filters;
	}

	public ISession<T> createSession(IModule<T> module) throws DataIntegritySynchronizationException {
		// Every module needs an entry; without one the first create or update fails after writing.
		final IFilterMemory<T> filter = filters.get(module);
		return new ForwardingSession<T>(sessionFactory.createSession(module)) {
			@Override
			public void create(T object) throws DataIntegritySynchronizationException {
				session.create(object);
				// Remembered only after the write returns, so a failed create leaves no entry that
				// could hide a later real change.
				filter.remember(object);
			}

			@Override
			public void update(T object, T currentObject) throws DataIntegritySynchronizationException {
				session.update(object, currentObject);
				// Remembers the new version, the one a later read must equal to be filtered;
				// delete and updateKey are not remembered.
				filter.remember(object);
			}
		};
	}
}
