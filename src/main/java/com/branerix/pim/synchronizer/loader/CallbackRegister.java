package com.branerix.pim.synchronizer.loader;

import com.branerix.pim.synchronizer.ICreationListener;
import com.branerix.pim.synchronizer.IDeletionListener;

/**
 * Holds the creation and deletion listeners of one module
 *
 * @param <T> generic type which represents the objects which will be synchronized
 */
public class CallbackRegister<T> {

	/**
	 * Either listener may stay null. In the tests, the creation listener hears of objects that
	 * were given a key, and the deletion listener hears of deleted ones.
	 */
	private ICreationListener<T> creationListener;
	private IDeletionListener<T> deletionListener;

	public ICreationListener<T> getCreationListener() {
		return creationListener;
	}

	public void setCreationListener(ICreationListener<T> creationListener) {
		this.creationListener = creationListener;
	}

	public IDeletionListener<T> getDeletionListener() {
		return deletionListener;
	}

	public void setDeletionListener(IDeletionListener<T> deletionListener) {
		this.deletionListener = deletionListener;
	}
}
