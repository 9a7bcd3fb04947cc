package com.branerix.pim.synchronizer.loader;

import com.branerix.pim.synchronizer.config.Configuration;

/**
 * Creates the modules and synchronizers of a configuration and starts them
 */
public interface ISynchronizationLoader {

	/**
	 * Fails with the exception raised when a configured class cannot be instantiated.
	 */
	ISynchronizationConsole loadAndStart(Configuration configuration) throws Exception;
}
