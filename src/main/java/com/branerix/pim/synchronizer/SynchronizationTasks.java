package com.branerix.pim.synchronizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Tasks run over all sessions of a synchronization
 */
public final class SynchronizationTasks {

	private SynchronizationTasks() {
	}

	/**
	 * On each session's executor, gives each new object of that module a key and writes the key
	 * back to the module
	 *
	 * @return one future per session, in order, holding that module's new objects
	 */
	public static <T extends ISynchronizable> List<Future<List<T>>> createNewObjects(List<List<T>> newObjectLists,
			IExecutingSession<T>[] sessions, final IKeyGenerator keyGenerator) {
		List<Future<List<T>>> futures = new ArrayList<Future<List<T>>>();
		// newObjectLists needs an entry for every session, at the same index.
		for (int i = 0; i < sessions.length; i++) {
			// A null list means no new objects, so that future holds an empty list.
			final List<T> newObjects = newObjectLists.get(i) == null ? Collections.<T>emptyList() : newObjectLists.get(i);
			final ISession<T> session = sessions[i];
			// Runs on the module's own executor, so key write-backs keep order with that module's
			// other tasks.
			futures.add(sessions[i].getExecutorService().submit(new Callable<List<T>>() {
				public List<T> call() throws DataIntegritySynchronizationException {
					for (T object : newObjects) {
						object.setKey(keyGenerator.generate());
						// A failing updateKey ends this module's loop and its future throws;
						// earlier objects keep their new keys.
						session.updateKey(object);
					}
					return newObjects;
				}
			}));
		}
		return futures;
	}
}
