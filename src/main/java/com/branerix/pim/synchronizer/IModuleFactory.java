package com.branerix.pim.synchronizer;

import com.branerix.pim.synchronizer.config.ModuleState;
import com.branerix.pim.synchronizer.config.User;
import com.branerix.pim.synchronizer.config.UserDetails;
import com.branerix.pim.synchronizer.loader.CallbackRegister;

import java.util.Map;
import java.util.Properties;

/**
 * Creates a module from its configuration; instantiated by the loader through a public no-argument
 * constructor. The module may put its own creation and deletion listeners into the register.
 *
 * @param <T> generic type which represents the objects which will be synchronized
 */
public interface IModuleFactory<T> {

	/**
	 * Failure to build the module is reported as DataIntegritySynchronizationException; callback
	 * registers are later looked up per module.
	 */
	IModule<T> createModule(Properties properties, UserDetails userDetails, ModuleState moduleState,
			Map<String, User> usernameToUsersMap, CallbackRegister<T> callbackRegister) throws DataIntegritySynchronizationException;
}
