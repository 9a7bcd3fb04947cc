package com.branerix.pim.synchronizer.config;

import com.branerix.pim.synchronizer.ISynchronizable;

/**
 * Configuration of a module shared by all users of a type: it joins their modules into one
 * synchronization
 */
public class SingletonSynchronizationModule extends AbstractSynchronizationModule {

	/**
	 * The type whose users' modules are joined with this module into one synchronizer.
	 */
	private SynchronizationType<ISynchronizable> synchronizationType;

	public SynchronizationType<ISynchronizable> getSynchronizationType() {
		return synchronizationType;
	}

	public void setSynchronizationType(SynchronizationType<ISynchronizable> synchronizationType) {
		this.synchronizationType = synchronizationType;
	}
}
