package com.branerix.pim.synchronizer;

import com.branerix.pim.synchronizer.loader.CallbackRegister;
import com.branerix.pim.synchronizer.utils.CloseTask;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Implementation of a PushNotifier
 * 
 *
 * @param <T> generic type which represents the objects which will be synchronized
 */
public final class PushNotifier<T extends ISynchronizable> implements IPushNotifier<T> {

	private static final Logger LOGGER = Logger.getLogger(PushNotifier.class);
	
	private final IGetter<T>[] getters;
	private final List<IModule<T>> modules;
	private final IModule<T> module;
	private final ISession<T>[] sessions;
	private final IKeyGenerator keyGenerator;
	private ISession<T> session;
	
	private final Map<IModule<T>, CallbackRegister<T>> callbackRegistry;

	
	/**
	 * Constructor
	 * @param modules list of modules which take part in the synchronization
	 * @param module module which calls 
	 * @param keyGenerator generator which generates keys
	 * @param sessionFactory factory which builds the required sessions
	 * @param callbackRegistry callbacks to notify per module
	 * @throws DataIntegritySynchronizationException when something goes wrong reading data
	 */
	public PushNotifier(List<IModule<T>> modules, IModule<T> module,
			IKeyGenerator keyGenerator, ISessionFactory<T> sessionFactory, Map<IModule<T>, CallbackRegister<T>> callbackRegistry) throws DataIntegritySynchronizationException {
		this.modules = modules;
		this.module = module;
		this.keyGenerator = keyGenerator;
		this.callbackRegistry = callbackRegistry;
		
		// Both arrays are indexed like the modules list; the slot of the calling module stays null
		// and its session goes to the separate session field instead.
		getters = new IGetter[modules.size()];
		sessions = new ISession[modules.size()];
		int j = 0;
		for (IModule<T> otherModule : modules) {
			// Identity comparison, so the calling module must be the same instance that appears in
			// the list.
			if (otherModule == module) {
				session = sessionFactory.createSession(otherModule);
			} else {
				getters[j] = otherModule.getSource().getGetter();
				sessions[j] = sessionFactory.createSession(otherModule);				
			}
			j++;
		}
	}

	/* (non-Javadoc)
	 * @see com.branerix.pim.synchronizer.IPushNotifier#synchronize(com.branerix.pim.synchronizer.ISynchronizable)
	 */
	public void synchronize(T object) {
		try {
			boolean isNewObject;
			//Generate a key if it's a new object
			if (object.getKey() == null) {
				isNewObject = true;
				String key = keyGenerator.generate();
				LOGGER.debug("Generated a new key [" + key + "]");
				object.setKey(key);
				session.updateKey(object);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Key " + key + " added to object : " + object);
				}
				
			} else {
				isNewObject = false;
			}
			LOGGER.debug("Updated object with key : " + object);
			
			
			int i = 0;
			//Loop by modules
			for (IModule<T> otherModule : modules) {
				LOGGER.debug("Get objects by modules, module : " + otherModule);
				//Ignore yourself
				if (otherModule != module) {
					//retrieve the value
					if (!sessions[i].isReadOnly()) {
						// A new object cannot exist elsewhere yet, so no lookup is made and the
						// task receives null as the current counterpart.
						T otherObject = isNewObject ? null : getters[i].get(object.getKey());
						SynchronizationTask<T> synchronizationTask = new SynchronizationTask<T>(sessions[i], object, otherObject);
						LOGGER.debug("Call synchronization task");
						synchronizationTask.call();
					}
				}
				i++;
			}
			// Only a creation or a deletion is notified, never both; a new object that is also
			// deleted reaches only the creation listener.
			CallbackRegister<T> callback = callbackRegistry.get(module);
			if (callback != null) {
				if (isNewObject) {
					ICreationListener<T> listener = callback.getCreationListener();
					if (listener != null) {
						listener.objectCreated(object, session);						
					}
				} else if (object.isDeleted()) {
					IDeletionListener<T> listener = callback.getDeletionListener();
					if (listener != null) {
						listener.objectDeleted(object, session);
					}
				}
			}
			
			
			
		} catch (Exception e) {
			// Every failure, including checked ones from the tasks, leaves as an unchecked
			// exception.
			throw new TechnicalSynchronizationException(e);
		} 
		
	}

	/* (non-Javadoc)
	 * @see com.branerix.pim.synchronizer.IPushNotifier#close()
	 */
	public void close() throws IOException {
		int i = 0;
		for (IModule<T> otherModule : modules) {
			// Closing follows the same index layout as construction: the own session has no
			// getter, the others close getter then session.
			if (otherModule == module) {
				new CloseTask(session).call();
			} else {
				getters[i].close();
				new CloseTask(sessions[i]).call();
			}
			i++;
		}		
	}
}
