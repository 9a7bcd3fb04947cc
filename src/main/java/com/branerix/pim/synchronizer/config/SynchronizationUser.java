/*
 * Ties one user to one type and to the user's modules for it, each with the account name to use in
 * that module. Fixture fills one per call to user(), with the same type shared by every entry.
 */
package com.branerix.pim.synchronizer.config;

import com.branerix.pim.synchronizer.ISynchronizable;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's synchronization of one type over the user's modules
 */
public class SynchronizationUser {

	private SynchronizationType<ISynchronizable> synchronizationType;
	private User user;
	/**
	 * Starts empty and the getter returns this list, so modules are added in place.
	 */
	private List<SynchronizationUserModule> synchronizationUserModules = new ArrayList<SynchronizationUserModule>();

	public SynchronizationType<ISynchronizable> getSynchronizationType() {
		return synchronizationType;
	}

	public void setSynchronizationType(SynchronizationType<ISynchronizable> synchronizationType) {
		this.synchronizationType = synchronizationType;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public List<SynchronizationUserModule> getSynchronizationUserModules() {
		return synchronizationUserModules;
	}

	public void setSynchronizationUserModules(List<SynchronizationUserModule> synchronizationUserModules) {
		this.synchronizationUserModules = synchronizationUserModules;
	}
}
