package com.branerix.pim.synchronizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A write that fails is logged and kept per module, and replayed on the next session created for
 * that module; what fails again stays kept. Used where a change is read only once.
 *
 * @param <T> generic type which represents the objects which a session can process
 */
public class FailAndRetrySessionFactory<T> implements ISessionFactory<T> {

	private static final Logger LOGGER = Logger.getLogger(FailAndRetrySessionFactory.class);

	private final ISessionFactory<T> sessionFactory;
	/**
	 * One list per module, shared by all its sessions and guarded by its own lock; the map uses
	 * the modules' equals and hashCode.
	 */
	private final Map<IModule<T>, List<Write<T>>> failedWrites = new HashMap<IModule<T>, List<Write<T>>>();

	public FailAndRetrySessionFactory(ISessionFactory<T> sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	public ISession<T> createSession(IModule<T> module) throws DataIntegritySynchronizationException {
		List<Write<T>> failed;
		synchronized (failedWrites) {
			failed = failedWrites.get(module);
			if (failed == null) {
				failed = new ArrayList<Write<T>>();
				failedWrites.put(module, failed);
			}
		}
		// The new session gets the same list it replays from, so a replayed write that fails again
		// is added back to it.
		RetryingSession session = new RetryingSession(sessionFactory.createSession(module), failed);
		List<Write<T>> replay;
		synchronized (failed) {
			// Copied and cleared under the lock before replaying, so writes that fail during the
			// replay go into the emptied list and are not replayed twice in this loop.
			replay = new ArrayList<Write<T>>(failed);
			failed.clear();
		}
		for (Write<T> write : replay) {
			try {
				session.write(write);
			} catch (DataIntegritySynchronizationException e) {
				// The failure is already kept by write; swallowing it lets the other replays and
				// the session creation go on.
				LOGGER.debug("Replayed write failed again and stays kept.");
			}
		}
		return session;
	}

	/**
	 * A write kept as a closure so it can be applied again to a later session of the same module.
	 */
	private interface Write<T> {
		void apply(ISession<T> session) throws DataIntegritySynchronizationException;
	}

	private class RetryingSession extends ForwardingSession<T> {

		private final List<Write<T>> failed;

		RetryingSession(ISession<T> session, List<Write<T>> failed) {
			super(session);
			this.failed = failed;
		}

		/**
		 * A write that fails is kept to be replayed, and its failure is passed on so that no
		 * tracker takes it for done
		 */
		void write(Write<T> write) throws DataIntegritySynchronizationException {
			try {
				// Applied to this session's wrapped session, so a replay runs against the new
				// session, not the one that failed.
				write.apply(session);
			} catch (DataIntegritySynchronizationException e) {
				LOGGER.error("Write into " + session + " failed, kept to be retried: " + e.getMessage());
				synchronized (failed) {
					failed.add(write);
				}
				// On replay the same Write is kept again, with its captured arguments unchanged.
				throw e;
			}
		}

		@Override
		public void create(final T object) throws DataIntegritySynchronizationException {
			write(new Write<T>() {
				public void apply(ISession<T> session) throws DataIntegritySynchronizationException {
					session.create(object);
				}
			});
		}

		@Override
		public void update(final T object, final T currentObject) throws DataIntegritySynchronizationException {
			write(new Write<T>() {
				public void apply(ISession<T> session) throws DataIntegritySynchronizationException {
					session.update(object, currentObject);
				}
			});
		}

		@Override
		public void delete(final T object) throws DataIntegritySynchronizationException {
			write(new Write<T>() {
				public void apply(ISession<T> session) throws DataIntegritySynchronizationException {
					session.delete(object);
				}
			});
		}

		@Override
		public void updateKey(final T object) throws DataIntegritySynchronizationException {
			write(new Write<T>() {
				public void apply(ISession<T> session) throws DataIntegritySynchronizationException {
					session.updateKey(object);
				}
			});
		}
	}
}
