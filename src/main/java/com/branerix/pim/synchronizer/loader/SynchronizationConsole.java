/*
 * Shuts down a running synchronization setup built elsewhere and reports whether that worked. The
 * constructor receives the cron scheduler, the executor, the futures-handler thread and the
 * modules whose push notifications were registered. A call to stop unregisters those
 * notifications, stops the scheduler, shuts the executor down and interrupts the handler thread.
 * It then waits up to three minutes for pending tasks and records the outcome in the terminated
 * flag.
 */
package com.branerix.pim.synchronizer.loader;

import com.branerix.pim.synchronizer.IModule;
import com.branerix.pim.synchronizer.ISynchronizable;

import it.sauronsoftware.cron4j.Scheduler;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class SynchronizationConsole implements ISynchronizationConsole {
	
	private static final Logger LOGGER = Logger.getLogger(SynchronizationConsole.class);
	
	private final ExecutorService executorService;
	private final Thread handleFuturesThread;
	private final Scheduler scheduler;
	private final List<IModule<ISynchronizable>> notifyingModules;
	/**
	 * Starts as false and is changed only by stop, which sets it true only when the executor
	 * finished within the wait.
	 */
	private boolean isTerminated;
	
	public SynchronizationConsole(Scheduler scheduler, ExecutorService executorService, Thread handleFuturesThread, List<IModule<ISynchronizable>> notifyingModules) {
		this.scheduler = scheduler;
		this.executorService = executorService;
		this.handleFuturesThread = handleFuturesThread;
		this.notifyingModules = notifyingModules;
		setIsTerminated(false);
	}
	
	@Override
	public boolean isIsTerminated() {
		return isTerminated;
	}

	@Override
	public void stop() {
		// remove the registered listeners before terminating the synchronizer
		for (IModule<ISynchronizable> module : notifyingModules) {
			// Push notifications go first so that no new notification work reaches the executor
			// while it is being shut down.
			module.unregisterPushNotification();
		}
		// terminating the synchronizer and wait till pending task ends.
		scheduler.stop();
		executorService.shutdown();
		// The interrupt ends the handler's loop, whether it is blocked in take or in get.
		handleFuturesThread.interrupt();
		try {
			// Long.valueOf("3") parses to 3, so the wait is three minutes; awaitTermination
			// returns false on timeout, leaving the flag false.
			if (!executorService.awaitTermination(Long.valueOf("3"), TimeUnit.MINUTES)) {
				setIsTerminated(false);
				LOGGER.error("Failed to terminate the synchronizer...");
			} else {
				setIsTerminated(true);
				LOGGER.debug("Synchronizer is terminated...");
			}
		} catch (NumberFormatException e) {
			LOGGER.error("Incorrect number format.", e);
		} catch (InterruptedException e) {
			// The interrupt status is restored for the caller, and the flag keeps its previous value.
			LOGGER.error("Termination of synchronizer is being interrupted.", e);
			Thread.currentThread().interrupt();
		}
	}

	private void setIsTerminated(boolean isTerminated) {
		this.isTerminated = isTerminated;
	}
}
