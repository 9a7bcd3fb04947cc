package com.branerix.pim.synchronizer;

import com.branerix.pim.synchronizer.loader.CallbackRegister;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Synchronizes each changed object of a module into the other modules through a PushNotifier
 *
 * @param <T> generic type which represents the objects which will be synchronized
 */
public class NotificationListener<T extends ISynchronizable> implements INotificationListener<T> {

	private final IModule<T> module;
	private final List<IModule<T>> modules;
	private final IKeyGenerator keyGenerator;
	private final ISessionFactory<T> sessionFactory;
	private final Map<IModule<T>, CallbackRegister<T>> callbackRegistry;

	public NotificationListener(IModule<T> module, List<IModule<T>> modules, IKeyGenerator keyGenerator,
			ISessionFactory<T> sessionFactory, Map<IModule<T>, CallbackRegister<T>> callbackRegistry) {
		this.module = module;
		this.modules = modules;
		this.keyGenerator = keyGenerator;
		this.sessionFactory = sessionFactory;
		this.callbackRegistry = callbackRegistry;
	}

	public void objectChanged(T object) throws DataIntegritySynchronizationException, IOException {
		// A new PushNotifier per change, closed even when synchronizing throws, so nothing is held
		// between notifications.
		IPushNotifier<T> pushNotifier = new PushNotifier<T>(modules, module, keyGenerator, sessionFactory, callbackRegistry);
		try {
			pushNotifier.synchronize(object);
		} finally {
			// An IOException from close replaces any exception thrown by synchronize.
			pushNotifier.close();
		}
	}
}
