package com.branerix.pim.synchronizer;

import com.branerix.pim.synchronizer.config.ModuleState;

/**
 * A store of objects (mail, phone, CRM...) that takes part in the synchronization
 *
 * @param <T> generic type which represents the objects which will be synchronized
 */
public interface IModule<T> {

	ISource<T> getSource();

	/**
	 * Each call gives a new session, which the caller closes.
	 */
	ISession<T> createSession() throws DataIntegritySynchronizationException;

	boolean isReadOnly();

	ModuleState getModuleState();

	/**
	 * The module calls the listener for every object that changes in its store
	 */
	void registerPushNotifications(INotificationListener<T> listener);

	/**
	 * Ends the notifications started by registerPushNotifications.
	 */
	void unregisterPushNotification();
}
