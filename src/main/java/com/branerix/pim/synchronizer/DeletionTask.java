package com.branerix.pim.synchronizer;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

/**
 * Task which deletes an object
 * 
 *
 * @param <T> generic type which represents the objects which a session can process
 */
public class DeletionTask<T> implements Callable<Object> {

	private static final Logger LOGGER = Logger.getLogger(DeletionTask.class);
	
	private final ISession<T> session;
	private final T object;
	
	/**
	 * Constructor
	 * @param session session to delete the object
	 * @param object object to delete
	 */
	public DeletionTask(ISession<T> session, T object) {
		this.session = session;
		this.object = object;
	}

	/**
	 * Always returns null; the result only signals completion, and any exception from the delete
	 * reaches the caller through the Future.
	 */
	public Object call() throws Exception {
		session.delete(object);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Deleted "  + object);
		}
		return null;
	}

}
