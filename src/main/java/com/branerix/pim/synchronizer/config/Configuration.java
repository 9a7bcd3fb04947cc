/*
 * Root object that SynchronizerService reads with XMLDecoder: the types to synchronize, the
 * modules shared across all users of a type, and each user's synchronization of a type. The lists
 * start empty and the getters return the live lists, so Fixture builds a whole configuration by
 * adding to them.
 */
package com.branerix.pim.synchronizer.config;

import com.branerix.pim.synchronizer.ISynchronizable;

import java.util.ArrayList;
import java.util.List;

/**
 * The whole configuration of the service, read from XML
 */
public class Configuration {

	/**
	 * Each entry is a type with its schedule and mode; users and singleton modules point to one of
	 * these by reference.
	 */
	private List<SynchronizationType<ISynchronizable>> synchronizationTypes = new ArrayList<SynchronizationType<ISynchronizable>>();
	/**
	 * When a type has any of these, Fixture joins all users' modules of that type with them into
	 * one synchronization instead of one per user.
	 */
	private List<SingletonSynchronizationModule> singletonSynchronizationModules = new ArrayList<SingletonSynchronizationModule>();
	/**
	 * One entry per user and type, holding that user's modules.
	 */
	private List<SynchronizationUser> synchronizationUsers = new ArrayList<SynchronizationUser>();

	public List<SynchronizationType<ISynchronizable>> getSynchronizationTypes() {
		return synchronizationTypes;
	}

	public void setSynchronizationTypes(List<SynchronizationType<ISynchronizable>> synchronizationTypes) {
		this.synchronizationTypes = synchronizationTypes;
	}

	public List<SingletonSynchronizationModule> getSingletonSynchronizationModules() {
		return singletonSynchronizationModules;
	}

	public void setSingletonSynchronizationModules(List<SingletonSynchronizationModule> singletonSynchronizationModules) {
		this.singletonSynchronizationModules = singletonSynchronizationModules;
	}

	public List<SynchronizationUser> getSynchronizationUsers() {
		return synchronizationUsers;
	}

	public void setSynchronizationUsers(List<SynchronizationUser> synchronizationUsers) {
		this.synchronizationUsers = synchronizationUsers;
	}
}
