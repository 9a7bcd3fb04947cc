/*
 * Stand-in: creates the file-backed module that stands in for the mail, calendar and CRM servers
 * that real modules connect to, with its creation and deletion listeners.
 */
package com.branerix.pim.synchronizer.filestore;

import com.branerix.pim.synchronizer.DataIntegritySynchronizationException;
import com.branerix.pim.synchronizer.ICreationListener;
import com.branerix.pim.synchronizer.IDeletionListener;
import com.branerix.pim.synchronizer.IModule;
import com.branerix.pim.synchronizer.IModuleFactory;
import com.branerix.pim.synchronizer.ISession;
import com.branerix.pim.synchronizer.ISynchronizable;
import com.branerix.pim.synchronizer.config.ModuleState;
import com.branerix.pim.synchronizer.config.User;
import com.branerix.pim.synchronizer.config.UserDetails;
import com.branerix.pim.synchronizer.loader.CallbackRegister;

import java.io.File;
import java.util.Map;
import java.util.Properties;

/**
 * Creates a file module over the file folder/NAME.txt, where folder is a property and NAME the
 * user's username, or the property name for a module without user
 */
public class FileModuleFactory implements IModuleFactory<ISynchronizable> {

	public IModule<ISynchronizable> createModule(Properties properties, UserDetails userDetails, ModuleState moduleState,
			Map<String, User> usernameToUsersMap, CallbackRegister<ISynchronizable> callbackRegister) {
		String name = userDetails == null ? properties.getProperty("name") : userDetails.getUsername();
		final FileModule module = new FileModule(new File(properties.getProperty("folder"), name + ".txt"), moduleState);
		// the creation listener marks the record synchronized, the deletion listener removes it
		callbackRegister.setCreationListener(new ICreationListener<ISynchronizable>() {
			public void objectCreated(ISynchronizable object, ISession<ISynchronizable> session) throws DataIntegritySynchronizationException {
				module.store(object);
			}
		});
		callbackRegister.setDeletionListener(new IDeletionListener<ISynchronizable>() {
			public void objectDeleted(ISynchronizable object, ISession<ISynchronizable> session) throws DataIntegritySynchronizationException {
				module.remove(object.getKey());
			}
		});
		return module;
	}
}
