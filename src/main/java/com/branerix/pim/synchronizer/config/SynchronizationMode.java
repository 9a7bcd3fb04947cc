package com.branerix.pim.synchronizer.config;

/**
 * How the modules of a type are read: whole, or only their changes, with or without the filter of
 * the synchronizer's own writes
 */
public enum SynchronizationMode {
	/**
	 * The delta modes read every record first, then only later changes.
	 */
	FULL, DELTA_NO_FILTER, DELTA_FILTER
}
