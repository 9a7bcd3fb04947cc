/*
 * Builds and starts synchronization from a Configuration. It creates one module instance per
 * enabled configured module, grouped by type and user, plus singleton modules per type, and
 * records each module's CallbackRegister. It then groups the modules into Synchronizer objects
 * whose merger and reader and session factories follow each type's mode. Each type's synchronizers
 * are scheduled through cron4j onto a single-thread executor, and a background thread drains and
 * logs the futures of that executor. The result is a SynchronizationConsole that can stop the
 * scheduler, executor, thread and notification listeners; if setup fails after the thread starts,
 * these are shut down before the error is rethrown.
 */
package com.branerix.pim.synchronizer.loader;

import com.branerix.pim.synchronizer.ConditionalUpdateSessionFactory;
import com.branerix.pim.synchronizer.DataIntegritySynchronizationException;
import com.branerix.pim.synchronizer.DefaultDeltaReaderFactory;
import com.branerix.pim.synchronizer.DefaultReaderFactory;
import com.branerix.pim.synchronizer.DefaultSessionFactory;
import com.branerix.pim.synchronizer.DelayingNotificationListener;
import com.branerix.pim.synchronizer.DeltaReaderFactory;
import com.branerix.pim.synchronizer.ExecutingSessionFactory;
import com.branerix.pim.synchronizer.FailAndRetrySessionFactory;
import com.branerix.pim.synchronizer.FilteredReaderFactory;
import com.branerix.pim.synchronizer.FilteredSessionFactory;
import com.branerix.pim.synchronizer.IExecutingSessionFactory;
import com.branerix.pim.synchronizer.IFilterMemory;
import com.branerix.pim.synchronizer.IKeyGenerator;
import com.branerix.pim.synchronizer.IMerger;
import com.branerix.pim.synchronizer.IModule;
import com.branerix.pim.synchronizer.IModuleFactory;
import com.branerix.pim.synchronizer.IReaderFactory;
import com.branerix.pim.synchronizer.ISessionFactory;
import com.branerix.pim.synchronizer.ISynchronizable;
import com.branerix.pim.synchronizer.IUpdateChecker;
import com.branerix.pim.synchronizer.LastModifiedMerger;
import com.branerix.pim.synchronizer.NotificationListener;
import com.branerix.pim.synchronizer.OneWayMerger;
import com.branerix.pim.synchronizer.SynchronizablesFilterMemory;
import com.branerix.pim.synchronizer.Synchronizer;
import com.branerix.pim.synchronizer.UUIDKeyGenerator;
import com.branerix.pim.synchronizer.config.AbstractSynchronizationModule;
import com.branerix.pim.synchronizer.config.Configuration;
import com.branerix.pim.synchronizer.config.ModuleState;
import com.branerix.pim.synchronizer.config.SingletonSynchronizationModule;
import com.branerix.pim.synchronizer.config.SynchronizationMode;
import com.branerix.pim.synchronizer.config.SynchronizationModule;
import com.branerix.pim.synchronizer.config.SynchronizationType;
import com.branerix.pim.synchronizer.config.SynchronizationUser;
import com.branerix.pim.synchronizer.config.SynchronizationUserModule;
import com.branerix.pim.synchronizer.config.User;
import com.branerix.pim.synchronizer.config.UserDetails;
import com.branerix.pim.synchronizer.utils.FutureCollectingExecutorService;
import com.branerix.pim.synchronizer.utils.ModuleUtils;

import it.sauronsoftware.cron4j.Scheduler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public class SynchronizationLoader implements ISynchronizationLoader {

	private static final Logger LOGGER = Logger.getLogger(SynchronizationLoader.class);

	@Override
	public ISynchronizationConsole loadAndStart(Configuration configuration) throws Exception {
		LOGGER.debug("start loading configuration and starting up synchronziation modules");
		// Filled by createModule for each module it makes and read by createAndAddSynchronizer, so
		// all modules must be created before any synchronizer is built.
		Map<IModule<ISynchronizable>, CallbackRegister<ISynchronizable>> callbackRegistry = new HashMap<IModule<ISynchronizable>, CallbackRegister<ISynchronizable>>();
		// Both module maps are pre-seeded with every configured type, so a type with no users or
		// no singletons maps to an empty collection rather than null.
		Map<SynchronizationType<ISynchronizable>, Map<User, Collection<InstancedModule>>> synchronizationTypesMap = createModules(configuration, callbackRegistry);
		Map<SynchronizationType<ISynchronizable>, Collection<InstancedModule>> singletonModules = createSingletonModules(configuration, callbackRegistry);
		return createSynchronizers(synchronizationTypesMap, singletonModules, callbackRegistry);
	}

	private ISynchronizationConsole createSynchronizers(Map<SynchronizationType<ISynchronizable>, Map<User, Collection<InstancedModule>>> synchronizationTypesMap, Map<SynchronizationType<ISynchronizable>, Collection<InstancedModule>> singletonModules, Map<IModule<ISynchronizable>, CallbackRegister<ISynchronizable>> callbackRegistry) throws InstantiationException, IllegalAccessException {
		LOGGER.debug("Trying to create synchronizers from here...");
		// A single key generator is shared by every synchronizer and every notification listener
		// built below.
		IKeyGenerator keyGenerator = new UUIDKeyGenerator();

		// One worker thread means scheduled runs and delayed notification tasks never execute
		// concurrently; they queue behind each other.
		ExecutorService decoratedExecutorService = Executors.newSingleThreadExecutor();
		// The wrapper is what synchronizers and listeners submit to, so the futures of their tasks
		// reach the queue drained by handleFutures.
		FutureCollectingExecutorService executorService = new FutureCollectingExecutorService(decoratedExecutorService);
		// The handler thread is already running from here on, which is why the catch block below
		// must interrupt it.
		Thread handleFuturesThread = handleFutures(executorService.getFutures());

		Map<SynchronizationType<ISynchronizable>, Collection<Synchronizer<ISynchronizable>>> synchronizers = new HashMap<SynchronizationType<ISynchronizable>, Collection<Synchronizer<ISynchronizable>>>();
		List<IModule<ISynchronizable>> notifyingModules = new ArrayList<IModule<ISynchronizable>>();
		try {
			for (Entry<SynchronizationType<ISynchronizable>, Map<User, Collection<InstancedModule>>> synchronizationTypeEntry : synchronizationTypesMap.entrySet()) {
				List<Synchronizer<ISynchronizable>> typeSynchronizers = new ArrayList<Synchronizer<ISynchronizable>>();
				SynchronizationType<ISynchronizable> synchronizationType = synchronizationTypeEntry.getKey();
				Class<ISynchronizable> type = synchronizationType.getType();
				Collection<InstancedModule> singletons = singletonModules.get(synchronizationType);
				// With singletons, every user's modules join the singletons in one synchronizer;
				// for example 2 singletons plus users A and B with 1 module each give one
				// synchronizer over 4 modules. Without singletons, each user gets a separate
				// synchronizer, so A and B give two, and a user whose modules are all disabled
				// still gets one with an empty module list.
				if (singletons != null && !singletons.isEmpty()) {
					// The singleton list is not empty: evaluate all modules and add to the synchronizer
					LOGGER.debug("Singleton is not empty and try to add module to the synchronizer...");
					Collection<InstancedModule> synchronizationModules = new ArrayList<InstancedModule>();
					synchronizationModules.addAll(singletons);
					for (Collection<InstancedModule> modules : synchronizationTypeEntry.getValue().values()) {
						synchronizationModules.addAll(modules);
					}
					Synchronizer<ISynchronizable> synchronizer = new Synchronizer<ISynchronizable>(type);
					createAndAddSynchronizer(keyGenerator, typeSynchronizers, synchronizationModules, synchronizer, executorService, notifyingModules, synchronizationType, callbackRegistry);
				} else {
					// The singleton list is empty: add all modules to the synchronizer.
					LOGGER.debug("Singleton is empty and try to add module to the synchronizer...");
					for (Collection<InstancedModule> modules : synchronizationTypeEntry.getValue().values()) {
						Synchronizer<ISynchronizable> synchronizer = new Synchronizer<ISynchronizable>(type);
						createAndAddSynchronizer(keyGenerator, typeSynchronizers, modules, synchronizer, executorService, notifyingModules, synchronizationType, callbackRegistry);
					}
				}
				// A type with no users and no singletons is stored with an empty list; if it has a
				// schedule its runs do nothing.
				synchronizers.put(synchronizationType, typeSynchronizers);
			}

			Scheduler scheduler = new Scheduler();
			scheduleSynchronizers(synchronizers, executorService, scheduler);

			LOGGER.debug("starting cron job scheduler");
			scheduler.start();
			LOGGER.debug("cron job scheduler started");
			// The console gets the underlying executor, so its shutdown and awaitTermination act
			// on the real worker thread.
			return new SynchronizationConsole(scheduler, decoratedExecutorService, handleFuturesThread, notifyingModules);
		} catch (Throwable t) {
			// Without a console nothing could stop what was started for it, so it is stopped here.
			for (IModule<ISynchronizable> module : notifyingModules) {
				module.unregisterPushNotification();
			}
			decoratedExecutorService.shutdown();
			handleFuturesThread.interrupt();
			// Precise rethrow lets the caught Throwable pass under the method's declared
			// exceptions, so callers see the original failure.
			throw t;
		}
	}

	/**
	 * Takes futures in submission order and blocks on each until its task ends. An interrupt
	 * during take or get ends the loop and the thread. An ExecutionException is logged with its
	 * cause, with DataIntegritySynchronizationException logged under its own message. A cancelled
	 * future, such as one dropped by the compare-and-set in scheduleSynchronizers, is skipped
	 * silently.
	 */
	private Thread handleFutures(final BlockingQueue<Future<?>> futures) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						Future<?> future = futures.take();
						future.get();
					} catch (InterruptedException e) {
						break;
					} catch (ExecutionException e) {
						Throwable cause = e.getCause();
						if (cause instanceof DataIntegritySynchronizationException) {
							LOGGER.error("Exception thrown attempting to obtain a connection  or attempting to read data from a module.", cause);
						} else {
							LOGGER.error("Exception occured attempting to run SynchronizerService", cause);
						}
					} catch (CancellationException e) {
					}
				}
			}
		}, "futures-handler");
		thread.start();
		return thread;
	}

	/**
	 * Types whose schedule is null are never scheduled. Each scheduled type gets its own future
	 * reference, so a cron fire submits nothing while that type's previous run is still queued or
	 * running.
	 */
	private void scheduleSynchronizers(
			Map<SynchronizationType<ISynchronizable>, Collection<Synchronizer<ISynchronizable>>> synchronizers,
			final ExecutorService executorService, Scheduler scheduler) {
		for (final Entry<SynchronizationType<ISynchronizable>, Collection<Synchronizer<ISynchronizable>>> synchronizerEntry : synchronizers.entrySet()) {
			if (synchronizerEntry.getKey().getSchedule() != null) {
				LOGGER.debug(
						"scheduling synchronization. schedule=" + synchronizerEntry.getKey().getSchedule() + " type=" + synchronizerEntry.getKey() + " synchronizers=" + synchronizerEntry.getValue());
				final AtomicReference<Future<?>> futureReference = new AtomicReference<Future<?>>();
				scheduler.schedule(synchronizerEntry.getKey().getSchedule(), new Runnable() {
					@Override
					public void run() {
						LOGGER.debug("running scheduled cron job");
						try {
							Future<?> previousFuture = futureReference.get();
							// For example, with a one-minute cron and a three-minute run, the
							// fires during the run find the previous future not done and skip; the
							// first fire after it completes submits a new run.
							if (previousFuture == null || previousFuture.isDone()) {
								Future<?> future = executorService.submit(new Runnable() {
									@Override
									public void run() {
										LOGGER.debug("running scheduled synchronization task");
										// A type's synchronizers run one after another; a failure
										// in one is logged and the rest still run, so the future
										// itself normally completes without error.
										for (Synchronizer<ISynchronizable> synchronizer : synchronizerEntry.getValue()) {
											try {
												synchronizer.call();
											} catch (DataIntegritySynchronizationException dise) {
												LOGGER.error("Exception thrown attempting to obtain a connection  or attempting to read data from a module.", dise);
											} catch (Throwable t) {
												LOGGER.error("Exception occured attempting to run SynchronizerService", t);
											}
										}
									}
								});
								if (!futureReference.compareAndSet(previousFuture, future)) {
									// another run replaced the future concurrently, so this one is dropped
									future.cancel(false);
								}
							}
						} catch (RejectedExecutionException e) {
							// may happen on shutdown
						}
					}
				});
				
			}
		}
	}

	/**
	 * Configures the given synchronizer for one group of modules and appends it to
	 * typeSynchronizers. The merger is OneWayMerger when ModuleUtils judges the module list
	 * one-way; otherwise it is LastModifiedMerger. Modules with notifications enabled get a
	 * listener and are added to notifyingModules so they can be unregistered later.
	 */
	void createAndAddSynchronizer(IKeyGenerator keyGenerator, List<Synchronizer<ISynchronizable>> typeSynchronizers, Collection<InstancedModule> synchronizationModules, Synchronizer<ISynchronizable> synchronizer,
			ExecutorService executorService, List<IModule<ISynchronizable>> notifyingModules, SynchronizationType<ISynchronizable> synchronizationType, Map<IModule<ISynchronizable>, CallbackRegister<ISynchronizable>> callbackRegistry) throws InstantiationException, IllegalAccessException {
		LOGGER.debug("Create and add synchronizer");
		SynchronizationMode mode = synchronizationType.getMode();
		List<IModule<ISynchronizable>> modules = new ArrayList<IModule<ISynchronizable>>();
		for (InstancedModule instancedModule : synchronizationModules) {
			modules.add(instancedModule.getModule());
		}
		IMerger<ISynchronizable> merger;
		if (ModuleUtils.isOneWaySynchronization(modules)) {
			merger = new OneWayMerger<ISynchronizable>(modules);
		} else {
			merger = new LastModifiedMerger<ISynchronizable>();
		}

		IReaderFactory<ISynchronizable> readerFactory;
		ISessionFactory<ISynchronizable> sessionFactory;
		// A null mode makes this switch throw NullPointerException; any mode other than the two
		// delta ones gets plain factories without retry or delta reading.
		switch (mode) {
		case DELTA_FILTER:
			// The same filters map, with one filter memory per module, goes into both the session
			// and the reader factory, so the two share what each module's filter remembers.
			Map<IModule<ISynchronizable>, IFilterMemory<ISynchronizable>> filters = new HashMap<IModule<ISynchronizable>, IFilterMemory<ISynchronizable>>();
			for (IModule<ISynchronizable> module : modules) {
				filters.put(module, new SynchronizablesFilterMemory<ISynchronizable>());
			}
			sessionFactory = new FailAndRetrySessionFactory<ISynchronizable>(new FilteredSessionFactory<ISynchronizable>(
					new DefaultSessionFactory<ISynchronizable>(), filters));
			readerFactory = new DeltaReaderFactory<ISynchronizable>(new FilteredReaderFactory<ISynchronizable>(
					new DefaultDeltaReaderFactory<ISynchronizable>(), filters));
			break;
		case DELTA_NO_FILTER:
			sessionFactory = new FailAndRetrySessionFactory<ISynchronizable>(new DefaultSessionFactory<ISynchronizable>());
			readerFactory = new DeltaReaderFactory<ISynchronizable>(new DefaultDeltaReaderFactory<ISynchronizable>());
			break;
		default:
			sessionFactory = new DefaultSessionFactory<ISynchronizable>();
			readerFactory = new DefaultReaderFactory<ISynchronizable>();
			break;
		}
		
		Class<? extends IUpdateChecker<ISynchronizable>> updateCheckerClass = synchronizationType.getUpdateCheckerClass();
		// The update checker wraps the mode-specific session factory as the outermost layer and is
		// created through its no-argument constructor.
		if (updateCheckerClass != null) {
			sessionFactory = new ConditionalUpdateSessionFactory<ISynchronizable>(sessionFactory,
					updateCheckerClass.newInstance());
		}

		// Only the synchronizer uses this executing wrapper; notification listeners below receive
		// the unwrapped sessionFactory.
		IExecutingSessionFactory<ISynchronizable> executingSessionFactory = new ExecutingSessionFactory<ISynchronizable>(sessionFactory);

		for (InstancedModule instancedModule : synchronizationModules) {
			if (instancedModule.getSynchronizationModule().isNotificationsEnabled()) {
				LOGGER.debug("Register push notification for the module that has enabled notifications");
				// Each listener is bound to this synchronizer's full module list, and
				// DelayingNotificationListener routes its work through the shared executor.
				instancedModule.getModule().registerPushNotifications(
						new DelayingNotificationListener<ISynchronizable>(executorService, new NotificationListener<ISynchronizable>(instancedModule.getModule(), modules, keyGenerator,
								sessionFactory, callbackRegistry)));
				notifyingModules.add(instancedModule.getModule());
			}
		}
		synchronizer.setExecutingSessionFactory(executingSessionFactory);
		synchronizer.setReaderFactory(readerFactory);
		synchronizer.setModules(modules);
		for (IModule<ISynchronizable> module : modules) {
			// Every module in the list came from createModule, so its register exists; creation
			// and deletion listeners the module factory left null are not registered.
			CallbackRegister<ISynchronizable> callbackRegister = callbackRegistry.get(module);
			if (callbackRegister.getDeletionListener() != null) {
				synchronizer.registerDeletionListener(module, callbackRegister.getDeletionListener());
			}
			if (callbackRegister.getCreationListener() != null) {
				synchronizer.registerCreationListener(module, callbackRegister.getCreationListener());
			}
		}
		synchronizer.setKeyGenerator(keyGenerator);
		synchronizer.setMerger(merger);
		typeSynchronizers.add(synchronizer);
	}

	/**
	 * Maps every configured type to its enabled singleton modules, which are created without user
	 * details. A singleton's type must be one of the configured types, because otherwise get
	 * returns null before add.
	 */
	Map<SynchronizationType<ISynchronizable>, Collection<InstancedModule>> createSingletonModules(Configuration configuration, Map<IModule<ISynchronizable>, CallbackRegister<ISynchronizable>> callbackRegistry) throws InstantiationException, IllegalAccessException, DataIntegritySynchronizationException {
		Map<SynchronizationType<ISynchronizable>, Collection<InstancedModule>> singletonsModulesMap = new HashMap<SynchronizationType<ISynchronizable>, Collection<InstancedModule>>();
		Collection<SynchronizationType<ISynchronizable>> synchronizationTypes = configuration.getSynchronizationTypes();
		for (SynchronizationType<ISynchronizable> synchronizationType : synchronizationTypes) {
			singletonsModulesMap.put(synchronizationType, new ArrayList<InstancedModule>());
		}
		for (SingletonSynchronizationModule synchronizationModule : configuration.getSingletonSynchronizationModules()) {
			ModuleState moduleState = synchronizationModule.getModuleState();
			if (moduleState != ModuleState.DISABLED) {
				singletonsModulesMap.get(synchronizationModule.getSynchronizationType()).add(new InstancedModule(createModule(synchronizationModule, moduleState, null, callbackRegistry), synchronizationModule));
			}
		}
		return singletonsModulesMap;
	}
	/**
	 * Maps every configured type to a map from user to that user's enabled modules. A user's type
	 * must be configured, or typeUsersMap is null at put. A second entry for the same user and
	 * type replaces the first in the map, while the first entry's modules stay in
	 * callbackRegistry.
	 */
	Map<SynchronizationType<ISynchronizable>, Map<User, Collection<InstancedModule>>> createModules(Configuration configuration, Map<IModule<ISynchronizable>, CallbackRegister<ISynchronizable>> callbackRegistry) throws InstantiationException, IllegalAccessException, DataIntegritySynchronizationException {
		Map<SynchronizationType<ISynchronizable>, Map<User, Collection<InstancedModule>>> synchronizationTypesMap = new HashMap<SynchronizationType<ISynchronizable>, Map<User, Collection<InstancedModule>>>();
		Collection<SynchronizationType<ISynchronizable>> synchronizationTypes = configuration.getSynchronizationTypes();
		for (SynchronizationType<ISynchronizable> synchronizationType : synchronizationTypes) {
			synchronizationTypesMap.put(synchronizationType, new HashMap<User, Collection<InstancedModule>>());
		}
		Collection<SynchronizationUser> synchronizationUsers = configuration.getSynchronizationUsers();
		for (SynchronizationUser synchronizationUser : synchronizationUsers) {
			Map<User, Collection<InstancedModule>> typeUsersMap = synchronizationTypesMap.get(synchronizationUser.getSynchronizationType());
			Collection<InstancedModule> modules = new ArrayList<InstancedModule>();
			List<SynchronizationUserModule> synchronizationUserModules = synchronizationUser.getSynchronizationUserModules();
			for (SynchronizationUserModule synchronizationUserModule : synchronizationUserModules) {
				SynchronizationModule synchronizationModule = synchronizationUserModule.getSynchronizationModule();
				ModuleState moduleState = synchronizationModule.getModuleState();
				if (moduleState != ModuleState.DISABLED) {
					IModule<ISynchronizable> module = createModule(synchronizationModule, moduleState, synchronizationUserModule.getUserDetails(), callbackRegistry);
					modules.add(new InstancedModule(module, synchronizationModule));
				}
			}
			typeUsersMap.put(synchronizationUser.getUser(), modules);
		}
		return synchronizationTypesMap;
	}


	/**
	 * Creates a new factory instance from the configured class on each call and hands it a new
	 * CallbackRegister, in which the module may set creation and deletion listeners. The register
	 * is stored under the module instance, keyed by that module's equals and hashCode.
	 */
	private IModule<ISynchronizable> createModule(AbstractSynchronizationModule synchronizationModule, ModuleState moduleState, UserDetails userDetails, Map<IModule<ISynchronizable>, CallbackRegister<ISynchronizable>> callbackRegistry) throws InstantiationException, IllegalAccessException, DataIntegritySynchronizationException {
		Properties properties = synchronizationModule.getProperties();
		Class<? extends IModuleFactory<ISynchronizable>> moduleFactoryClass = synchronizationModule.getModuleFactoryClass();
		IModuleFactory<ISynchronizable> moduleFactory = moduleFactoryClass.newInstance();
		CallbackRegister<ISynchronizable> callbackRegister = new CallbackRegister<ISynchronizable>();
		IModule<ISynchronizable> module = moduleFactory.createModule(properties, userDetails, moduleState, synchronizationModule.getUsernameToUsersMap(), callbackRegister);
		callbackRegistry.put(module, callbackRegister);
		LOGGER.info("Created module " + module);
		return module;
	}

	/**
	 * Returns true as soon as one user's type equals the given type, and false for an empty list.
	 */
	private boolean synchronizationUserContainsType(List<SynchronizationUser> synchronizationUsers, SynchronizationType<?> synchronizationType) {
		for (SynchronizationUser synchronizationUser : synchronizationUsers) {
			if (synchronizationUser.getSynchronizationType().equals(synchronizationType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Pairs a created module with its configuration entry, which createAndAddSynchronizer reads to
	 * see whether notifications are enabled.
	 */
	static class InstancedModule {

		private final IModule<ISynchronizable> module;
		private final AbstractSynchronizationModule synchronizationModule;

		private InstancedModule(IModule<ISynchronizable> module, AbstractSynchronizationModule synchronizationModule) {
			this.module = module;
			this.synchronizationModule = synchronizationModule;
		}

		IModule<ISynchronizable> getModule() {
			return module;
		}

		AbstractSynchronizationModule getSynchronizationModule() {
			return synchronizationModule;
		}
	}
}
