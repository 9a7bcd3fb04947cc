package com.branerix.pim.synchronizer.loader;

/**
 * Controls the running synchronizations
 */
public interface ISynchronizationConsole {

	boolean isIsTerminated();

	/**
	 * The service's shutdown hook calls this when the process ends.
	 */
	void stop();
}
