/*
 * Runs tasks on a wrapped executor while keeping, in an unbounded queue, the future of every task
 * created through submit or invokeAll. AbstractExecutorService builds those futures through
 * newTaskFor and then hands them to execute, so each one is queued before it runs. A Runnable
 * passed straight to execute gets no future and is not queued. Lifecycle calls go through to the
 * wrapped executor.
 */
package com.branerix.pim.synchronizer.utils;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Executor service over another one that puts every future it hands out into a queue
 */
public class FutureCollectingExecutorService extends AbstractExecutorService {

	private final ExecutorService executorService;
	/**
	 * Nothing in this class removes entries; a consumer takes them from getFutures().
	 */
	private final BlockingQueue<Future<?>> futures = new LinkedBlockingQueue<Future<?>>();

	public FutureCollectingExecutorService(ExecutorService executorService) {
		this.executorService = executorService;
	}

	public BlockingQueue<Future<?>> getFutures() {
		return futures;
	}

	@Override
	protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
		// Queued before the task is given to execute, so a consumer polling the queue can see the
		// future even before the task has started.
		RunnableFuture<T> future = super.newTaskFor(callable);
		futures.add(future);
		return future;
	}

	@Override
	protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
		RunnableFuture<T> future = super.newTaskFor(runnable, value);
		futures.add(future);
		return future;
	}

	public void execute(Runnable command) {
		executorService.execute(command);
	}

	public void shutdown() {
		executorService.shutdown();
	}

	public List<Runnable> shutdownNow() {
		return executorService.shutdownNow();
	}

	public boolean isShutdown() {
		return executorService.isShutdown();
	}

	public boolean isTerminated() {
		return executorService.isTerminated();
	}

	public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		return executorService.awaitTermination(timeout, unit);
	}
}
