/*
 * Pairs a module configuration with the user's account in it, so several users can share one
 * module configuration and each use their own username.
 */
package com.branerix.pim.synchronizer.config;

/**
 * A module of a user, with the user's account in it
 */
public class SynchronizationUserModule {

	private SynchronizationModule synchronizationModule;
	/**
	 * Fixture sets a UserDetails whose username is the user's name.
	 */
	private UserDetails userDetails;

	public SynchronizationModule getSynchronizationModule() {
		return synchronizationModule;
	}

	public void setSynchronizationModule(SynchronizationModule synchronizationModule) {
		this.synchronizationModule = synchronizationModule;
	}

	public UserDetails getUserDetails() {
		return userDetails;
	}

	public void setUserDetails(UserDetails userDetails) {
		this.userDetails = userDetails;
	}
}
