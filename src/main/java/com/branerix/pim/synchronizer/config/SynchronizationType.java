package com.branerix.pim.synchronizer.config;

import com.branerix.pim.synchronizer.IUpdateChecker;

/**
 * A type of objects to synchronize, with its cron4j schedule and mode
 *
 * @param <T> the type of the objects
 */
public class SynchronizationType<T> {

	/**
	 * The class of the objects; the synchronizer for the type is built from it.
	 */
	private Class<T> type;
	private String schedule;
	private SynchronizationMode mode;
	/**
	 * A class that cannot be instantiated makes loading fail with InstantiationException.
	 */
	private Class<? extends IUpdateChecker<T>> updateCheckerClass;

	public Class<T> getType() {
		return type;
	}

	public void setType(Class<T> type) {
		this.type = type;
	}

	public String getSchedule() {
		return schedule;
	}

	public void setSchedule(String schedule) {
		this.schedule = schedule;
	}

	public SynchronizationMode getMode() {
		return mode;
	}

	public void setMode(SynchronizationMode mode) {
		this.mode = mode;
	}

	public Class<? extends IUpdateChecker<T>> getUpdateCheckerClass() {
		return updateCheckerClass;
	}

	public void setUpdateCheckerClass(Class<? extends IUpdateChecker<T>> updateCheckerClass) {
		this.updateCheckerClass = updateCheckerClass;
	}
}
