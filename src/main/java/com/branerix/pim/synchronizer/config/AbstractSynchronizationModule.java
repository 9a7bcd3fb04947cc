/*
 * Holds the settings shared by user modules and singleton modules as bean properties with getters
 * and setters, so a configuration can be filled either by XMLDecoder or by code as Fixture does.
 * Fixture sets the file module factory class here, and that factory's createModule takes the
 * properties and state kept in this class.
 */
package com.branerix.pim.synchronizer.config;

import com.branerix.pim.synchronizer.IModuleFactory;
import com.branerix.pim.synchronizer.ISynchronizable;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Configuration of a module: the factory that creates it, its properties and state
 */
public abstract class AbstractSynchronizationModule {

	/**
	 * Starts as an empty Properties object, so callers can add keys through getProperties()
	 * without calling the setter first; Fixture adds "folder" this way.
	 */
	private Properties properties = new Properties();
	private Class<? extends IModuleFactory<ISynchronizable>> moduleFactoryClass;
	/**
	 * Stays null until set; the tests use READ_WRITE, READ_ONLY and WRITE_ONLY, and only READ_ONLY
	 * makes a module read-only in ModuleUtils.
	 */
	private ModuleState moduleState;
	/**
	 * Starts empty, and the getter returns this same map, so entries added through it are kept.
	 */
	private Map<String, User> usernameToUsersMap = new HashMap<String, User>();
	private boolean notificationsEnabled;

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public Class<? extends IModuleFactory<ISynchronizable>> getModuleFactoryClass() {
		return moduleFactoryClass;
	}

	public void setModuleFactoryClass(Class<? extends IModuleFactory<ISynchronizable>> moduleFactoryClass) {
		this.moduleFactoryClass = moduleFactoryClass;
	}

	public ModuleState getModuleState() {
		return moduleState;
	}

	public void setModuleState(ModuleState moduleState) {
		this.moduleState = moduleState;
	}

	public Map<String, User> getUsernameToUsersMap() {
		return usernameToUsersMap;
	}

	public void setUsernameToUsersMap(Map<String, User> usernameToUsersMap) {
		this.usernameToUsersMap = usernameToUsersMap;
	}

	public boolean isNotificationsEnabled() {
		return notificationsEnabled;
	}

	public void setNotificationsEnabled(boolean notificationsEnabled) {
		this.notificationsEnabled = notificationsEnabled;
	}
}
