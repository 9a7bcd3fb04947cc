package com.branerix.pim.synchronizer.config;

/**
 * How a module takes part in the synchronization
 */
public enum ModuleState {
	/**
	 * WRITE_ONLY counts as not read-only in the ModuleUtils checks, as the tests show.
	 */
	READ_WRITE, READ_ONLY, WRITE_ONLY, DISABLED
}
