package com.branerix.pim.synchronizer;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Creates objects in a module
 *
 * @param <T> generic type which represents the objects which a session can process
 */
public class CreateObjectsTask<T> implements Callable<Object> {

	private final ISession<T> session;
	private final List<T> objects;

	public CreateObjectsTask(ISession<T> session, List<T> objects) {
		this.session = session;
		this.objects = objects;
	}

	/**
	 * Creates in list order; the first failing create stops the loop and the later objects are not
	 * created.
	 */
	public Object call() throws DataIntegritySynchronizationException {
		for (T object : objects) {
			session.create(object);
		}
		return null;
	}
}
