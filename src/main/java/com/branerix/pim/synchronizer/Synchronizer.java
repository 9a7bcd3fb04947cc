/*
 * Synchronizes objects across several modules in one run. Source tasks read each module in
 * parallel into a map from key to an array with one slot per module, missed-out values are then
 * filled per module, and each array is either deleted everywhere or merged and written back
 * through per-module executing sessions. Objects read without a key travel in separate new-object
 * lists, which each session creates in the other writable modules. Registered creation and
 * deletion listeners are called after a barrier that all sessions reach; then every session is
 * closed and its executor shut down.
 */
package com.branerix.pim.synchronizer;

import com.branerix.pim.synchronizer.config.ModuleState;
import com.branerix.pim.synchronizer.utils.CloseTask;
import com.branerix.pim.synchronizer.utils.LoggingUtils;
import com.branerix.pim.synchronizer.utils.ModuleUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.log4j.Logger;

/**
 * Synchronizes data over several modules
 *
 * This is done by 
 * - retrieving the data for all modules based on their keys
 * - retrieving the values missed out for the keys found
 * - using the merger, calculate the merged version
 * - for every module, send the updates based on the merged version and the data originating from that module
 * 
 *
 * @param <T> generic type which represents the objects which will be synchronized
 */
public class Synchronizer<T extends ISynchronizable> implements Callable<Object> {

	private static final Logger LOGGER = Logger.getLogger(Synchronizer.class);
	
	private Collection<? extends IModule<T>> modules;
	private IMerger<T> merger;
	private IKeyGenerator keyGenerator;
	private IExecutingSessionFactory<T> executingSessionFactory;
	private IReaderFactory<T> readerFactory;
	private final Class<T> synchronizationClass;
    /**
     * Filled only by registerDeletionListener, which stores a fresh tracker beside each listener,
     * so a module has a tracker here exactly when it has a listener in deletionListeners.
     */
    private final Map<IModule<T>, DeletionTracker<T>> deletionTrackers = new HashMap<IModule<T>, DeletionTracker<T>>();
	private final Map<IModule<T>, IDeletionListener<T>> deletionListeners = new HashMap<IModule<T>, IDeletionListener<T>>(); 
	
    /**
     * Kept in step with creationListeners by registerCreationListener, the same way as the
     * deletion maps.
     */
    private final Map<IModule<T>, CreationTracker<T>> creationTrackers = new HashMap<IModule<T>, CreationTracker<T>>();
	private final Map<IModule<T>, ICreationListener<T>> creationListeners = new HashMap<IModule<T>, ICreationListener<T>>();
	/**
	 * Constructor
	 * @param synchronizationClass class of the objects that will be synchronized
	 */
	public Synchronizer(Class<T> synchronizationClass) {
		this.synchronizationClass = synchronizationClass;
	}

	
	/**
	 * Reads the data of all modules and synchronizes it
	 */
	public Object call() throws DataIntegritySynchronizationException {
		LOGGER.debug("Synchronization started..");
		try {
			// Keyed by object key; each array has one slot per module in the order of mods, e.g.
			// with modules A, B, C a key found only in A and C maps to [a, null, c].
			ConcurrentMap<Object, T[]> synchronizationMap = new ConcurrentHashMap<Object, T[]>();
			@SuppressWarnings("unchecked")
			IModule<T>[] mods = getModules().toArray(new IModule[getModules().size()]);
			if (LOGGER.isDebugEnabled()) {
				for (IModule mod : mods) {
					LOGGER.debug("Synchronizing " + mod);
				}
			}
			List<Callable<List<T>>> sourceTasks = createSourceTasks(synchronizationMap, mods);
			// The lists stay in module order, with a null entry for each module that got a
			// placeholder task instead of a reader.
			List<List<T>> newObjectLists = executeSourceTasks(sourceTasks);
			retrieveMissedOutValues(synchronizationMap, mods);
			// Sessions are indexed like mods, which is how slot i of every map array is paired
			// with sessions[i].
			IExecutingSession<T>[] sessions = getExecutingSessionFactory().createSessions(mods);
			try {
				executeSessions(synchronizationMap, newObjectLists, sessions, mods);
			} finally {
				// A run that failed before its close tasks were queued still closes its sessions.
				for (IExecutingSession<T> session : sessions) {
					// executeSessions queues a CloseTask and shuts down each executor it reaches,
					// so the isShutdown check keeps those sessions from being closed twice.
					if (session != null && !session.getExecutorService().isShutdown()) {
						session.getExecutorService().submit(new CloseTask(session));
						session.getExecutorService().shutdown();
					}
				}
			}
			
		} catch (InterruptedException e) {
			LOGGER.info("Synchronizer thread interrupted.", e);
			// Restores the interrupt flag so the caller can still see the interruption, since this
			// method then returns null normally.
			Thread.currentThread().interrupt();
		}
		LOGGER.debug("Synchronization finished..");
		return null;
	}

	private void executeSessions(
			ConcurrentMap<Object, T[]> synchronizationMap,
			List<List<T>> newObjectLists, 
			IExecutingSession<T>[] sessions, final IModule<T>[] mods) throws InterruptedException {
		List<Future<Object>> sessionFutures = new ArrayList<Future<Object>>();
		// One future per session is needed here, because the loop further down calls
		// newObjectsFutures.get(i) for every session index.
		List<Future<List<T>>> newObjectsFutures = SynchronizationTasks.createNewObjects(newObjectLists, sessions, getKeyGenerator());
		for (T[] objects : synchronizationMap.values()) {
			// Deletion takes precedence over merging: each module holding the object gets a
			// DeletionTask on its own executor, and empty slots are skipped.
			if (SynchronizedObjectDeletedChecker.shouldDelete(objects)) {
				for (int i = 0 ; i < objects.length ; i++) {
					if (objects[i] != null) {
						DeletionTask<T> deletionTask = new DeletionTask<T>(sessions[i], objects[i]);
						sessionFutures.add(sessions[i].getExecutorService().submit(deletionTask));
					}
				}
			} else {
				T mergedObject = getMerger().merge(objects);
				// Stays the plain sessions unless the merged object is a tracked deletion or
				// creation, in which case every session is wrapped so that module's tracker sees
				// what each session does with the object.
				IExecutingSession<T>[] localSessions = sessions;
				if (mergedObject != null && mergedObject.isDeleted()) {
					for (int i = 0; i < objects.length; i++) {
						// Identity comparison finds the module that supplied the merged object;
						// only a module with a registered tracker triggers the wrapping.
						if (mergedObject == objects[i] && deletionTrackers.get(mods[i]) != null) {
							deletionTrackers.get(mods[i]).registerObject(mergedObject, objects);
							localSessions = new IExecutingSession[sessions.length];
							for (int j = 0; j < sessions.length; j++) {
								localSessions[j] = new DeletionTrackingSession<T>(sessions[j], mergedObject, deletionTrackers.get(mods[i]));
							}
						}
					}
				} else if (mergedObject != null && !mergedObject.isSynchronized()) {
					for (int i = 0; i < objects.length; i++) {
						if (mergedObject == objects[i] && creationTrackers.get(mods[i]) != null) {
							creationTrackers.get(mods[i]).registerObject(mergedObject, objects);
							localSessions = new IExecutingSession[sessions.length];
							for (int j = 0; j < sessions.length; j++) {
								// The creation wrapper receives the session index j, whereas the
								// deletion wrapper receives the merged object.
								localSessions[j] = new CreationTrackingSession<T>(sessions[j], creationTrackers.get(mods[i]), j);
							}
						}
					}
				} 
				
				for (int i = 0; i < objects.length; i++) {
					SynchronizationTask<T> synchronization = new SynchronizationTask<T>(localSessions[i], mergedObject, objects[i]);
					// The task runs with the possibly wrapped session but is queued on the
					// executor of the unwrapped session at the same index.
					sessionFutures.add(sessions[i].getExecutorService().submit(synchronization));
				}
			}	
		}
		for (int i = 0 ; i < sessions.length ; i++) {
			Future<List<T>> futureNewObjects = newObjectsFutures.get(i);
			try {
				// Blocks until session i's new objects are ready, then gives each other writable
				// session a CreateObjectsTask for them; a failure for one session is only logged,
				// and its objects are not copied.
				List<T> newObjects = futureNewObjects.get();
				for (int j = 0 ; j < sessions.length ; j++) {
					if (i != j && !sessions[j].isReadOnly()) {
						CreateObjectsTask<T> createObjectsTask = new CreateObjectsTask<T>(sessions[j], newObjects);
						sessionFutures.add(sessions[j].getExecutorService().submit(createObjectsTask));
					}
				}
			} catch (ExecutionException e) {
				LoggingUtils.logCheckedExceptionCause(e, LOGGER, "Execution exception occured attempting to execute sessions.");
			}
		}
		// Sized to the session count, so it trips only once a barrier task is running on every
		// session's executor.
		final CyclicBarrier barrier = new CyclicBarrier(sessions.length);
		for (int i = 0; i < sessions.length; i++) {
			final int ii = i;
			final IExecutingSession<T> session = sessions[i];
			if(session!=null){
				sessionFutures.add(
						session.getExecutorService().submit(
									new Callable<Object>() {
										public Object call() throws Exception {
											// Holds this executor's thread here, so the listener
											// task queued after it waits until every session has
											// reached its barrier.
											barrier.await();
											return null;
										}
									}
						)
				);
				
				sessionFutures.add(
						session.getExecutorService().submit(
									new Callable<Object>() {
										public Object call() throws Exception {
											// Reports only registered objects that the tracker
											// confirms as deleted or created, passing this
											// module's session, then clears the tracker so the
											// next run starts empty.
											if (deletionTrackers.get(mods[ii]) != null) {
												DeletionTracker<T> deletionTracker = deletionTrackers.get(mods[ii]);
												for (T object : deletionTracker.getRegisteredObjects()) {
													if (deletionTracker.isDeleted(object)) {
														deletionListeners.get(mods[ii]).objectDeleted(object, session);
													}
												}
												deletionTracker.clear();
											}
											if (creationTrackers.get(mods[ii]) != null) {
												CreationTracker<T> creationTracker = creationTrackers.get(mods[ii]);
												for (T object : creationTracker.getRegisteredObjects()) {
													if (creationTracker.isCreated(object)) {
														creationListeners.get(mods[ii]).objectCreated(object, session);
													}
												}
												creationTracker.clear();
											}
											return null;												
										}
									}
						)
				);
				// Closing is queued last; shutdown lets the queued tasks finish while refusing new
				// ones, which the finally block in call detects through isShutdown.
				sessionFutures.add(session.getExecutorService().submit(new CloseTask(session)));
				session.getExecutorService().shutdown();
			}
		}
		// Waits for every queued task; execution failures are logged rather than rethrown, so one
		// failing module does not stop the others from being awaited.
		for (Future<Object> sessionFuture : sessionFutures) {
			try {
				sessionFuture.get();
			} catch (ExecutionException e) {
				LoggingUtils.logExceptionCause(e, LOGGER, "Execution exception occured attempting to get session futures.");
			}
		}
	}

	private List<Callable<List<T>>> createSourceTasks(
			ConcurrentMap<Object, T[]> synchronizationMap, IModule<T>[] mods) {
		List<Callable<List<T>>> sourceTasks = new ArrayList<Callable<List<T>>>();
		int index = 0;
		for (final IModule<T> mod : mods) {
			// Placeholder tasks that return null keep exactly one task per module, so task
			// position, the SourceTask index and the map slot all follow the order of mods.
			if (ModuleUtils.modIsOnlyNotReadOnly(mod, mods)) {
				LOGGER.debug("Not creating sourcetask for module " + mod + ", readOnly=" + mod.isReadOnly());
				sourceTasks.add(new Callable<List<T>>() {
					@Override
					public List<T> call() throws Exception {
						return null;
					}
				});
			} else if (mod.getModuleState().equals(ModuleState.WRITE_ONLY)) {
				LOGGER.debug("Not creating sourcetask for module " + mod + ", state=" + mod.getModuleState());
				sourceTasks.add(new Callable<List<T>>() {
					@Override
					public List<T> call() throws Exception {
						return null;
					}
				});
			} else {
				LOGGER.debug("Creating sourcetask for module " + mod + ", readOnly=" + mod.isReadOnly());
				sourceTasks.add(new SourceTask<T>(mod, synchronizationMap, index, mods.length, synchronizationClass, readerFactory));
			}
			index++;
		}
		return sourceTasks;
	}

	private void retrieveMissedOutValues(
			ConcurrentMap<Object, T[]> synchronizationMap, final IModule<T>[] mods) throws DataIntegritySynchronizationException, InterruptedException {
		// One thread per module lets every MissedOutValuesTask run at once; with an empty mods
		// array newFixedThreadPool throws IllegalArgumentException.
		ExecutorService executorService = Executors.newFixedThreadPool(mods.length);
		int index = 0;
		List<Future<Object>> futures = new ArrayList<Future<Object>>();
		for (IModule<T> mod : mods) {
			Future<Object> future = executorService.submit(new MissedOutValuesTask<T>(index, mod, synchronizationMap));
			futures.add(future);
			index++;
		}
		executorService.shutdown();
		for (Future<Object> future : futures) {
			try {
				future.get();
			} catch (ExecutionException e) {
				Throwable cause = e.getCause();
				// Data integrity failures abort the whole run, while any other cause is logged and
				// the remaining futures are still awaited.
				if(cause instanceof DataIntegritySynchronizationException) {
					throw (DataIntegritySynchronizationException)cause;
				} else {
					LoggingUtils.logCheckedExceptionCause(e, LOGGER, "Exception encountered while retrieving missed out values.");
				}
			}				
		}		
	}

	private List<List<T>> executeSourceTasks(List<Callable<List<T>>> sourceTasks) throws InterruptedException {
		ExecutorService executorService = Executors.newFixedThreadPool(sourceTasks.size());
		List<Future<List<T>>> futures;
		try {
			// invokeAll returns only after every task has completed, so all map slots are filled
			// before the futures are read.
			futures = executorService.invokeAll(sourceTasks);
		} finally {
			executorService.shutdown();
		}
		List<List<T>> newObjectLists = new ArrayList<List<T>>();
		for (Future<List<T>> future : futures) {
			try {
				newObjectLists.add(future.get());
			} catch (ExecutionException e) {
				LOGGER.error("ExecutionException occured attempting to get a Future", e);
				// A failed reader ends the run as a TechnicalSynchronizationException carrying the
				// original cause.
				throw new TechnicalSynchronizationException(e.getCause());				
			}
		}
		return newObjectLists;
	}

	public Collection<? extends IModule<T>> getModules() {
		return modules;
	}

	public void setModules(Collection<? extends IModule<T>> modules) {
		this.modules = modules;
	}

	public IMerger<T> getMerger() {
		return merger;
	}

	public void setMerger(IMerger<T> merger) {
		this.merger = merger;
	}

	public IKeyGenerator getKeyGenerator() {
		return keyGenerator;
	}

	public void setKeyGenerator(IKeyGenerator keyGenerator) {
		this.keyGenerator = keyGenerator;
	}

	public IExecutingSessionFactory<T> getExecutingSessionFactory() {
		return executingSessionFactory;
	}

	public void setExecutingSessionFactory(
			IExecutingSessionFactory<T> executingSessionFactory) {
		this.executingSessionFactory = executingSessionFactory;
	}

	public IReaderFactory<T> getReaderFactory() {
		return readerFactory;
	}

	public void setReaderFactory(IReaderFactory<T> readerFactory) {
		this.readerFactory = readerFactory;
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
				.append("modules", getModules()).toString();
	}


	/**
	 * Registering again for the same module replaces the listener and starts a new, empty tracker,
	 * dropping anything the old one had registered.
	 */
	public void registerDeletionListener(IModule<T> module, IDeletionListener<T> deletionListener) {
		deletionListeners.put(module, deletionListener);
		deletionTrackers.put(module, new DeletionTracker<T>());
	}

	public void registerCreationListener(IModule<T> module,
			ICreationListener<T> creationListener) {
		creationListeners.put(module, creationListener);
		creationTrackers.put(module, new CreationTracker<T>());
	}
}
