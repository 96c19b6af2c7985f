package com.telnerex.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs {@link #doTask(Object)} for each enqueued task on a pool of threadCount threads; with
 * threadCount 0 or less the task runs in the caller's thread. At most twice threadCount tasks wait
 * in the queue, so EnqueueTask blocks while it is full. A task that throws is logged and recorded
 * (getErrorCode/getErrorMessage keep the first failure); the others still run. Dispose waits for
 * every task, then calls {@link #customDispose()}.
 */
public abstract class BaseAsyncTaskQueue implements ITaskQueue {

	private static final Logger log = LoggerFactory.getLogger(BaseAsyncTaskQueue.class);

	/** Error code recorded when a task throws. */
	public static final int TASK_FAILED = 1;

	protected String taskName;

	private final ExecutorService executor;
	private final Semaphore slots;
	private volatile boolean disposed = false;
	private volatile int errorCode = 0;
	private volatile String errorMessage;

	public BaseAsyncTaskQueue(String taskName) {
		this(taskName, 1);
	}

	public BaseAsyncTaskQueue(String taskName, int threadCount) {
		this.taskName = taskName;
		if (threadCount > 0) {
			AtomicInteger threadNo = new AtomicInteger();
			ThreadFactory factory = r -> {
				Thread t = new Thread(r, "TaskQueue-" + taskName + "-" + threadNo.incrementAndGet());
				t.setDaemon(true);
				return t;
			};
			this.executor = Executors.newFixedThreadPool(threadCount, factory);
			this.slots = new Semaphore(threadCount * 3);
		} else {
			this.executor = null;
			this.slots = null;
		}
	}

	/** Work done for one task. */
	protected abstract void doTask(Object task) throws Exception;

	/** Called once by Dispose after the last task; releases what the subclass holds. */
	protected void customDispose() {
	}

	/** One-time initialisation with subclass-specific data; nothing by default. */
	public void CustomInitialize(Object initObject) {
	}

	@Override
	public void EnqueueTask(Object task) {
		if (disposed)
			throw new IllegalStateException("Task queue " + taskName + " is disposed");
		if (executor == null) {
			runTask(task);
			return;
		}
		try {
			slots.acquire();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Interrupted while enqueueing into " + taskName, e);
		}
		try {
			executor.execute(() -> {
				try {
					runTask(task);
				} finally {
					slots.release();
				}
			});
		} catch (RuntimeException e) {
			slots.release();
			throw e;
		}
	}

	private void runTask(Object task) {
		try {
			doTask(task);
		} catch (Exception e) {
			log.warn("Task of queue {} failed: {}", taskName, e.toString());
			setError(TASK_FAILED, e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	/** Records a failure; the first one is kept. */
	protected synchronized void setError(int code, String message) {
		if (errorCode == 0) {
			errorCode = code;
			errorMessage = message;
		}
	}

	/** 0 while no task has failed. */
	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public void Dispose() {
		synchronized (this) {
			if (disposed)
				return;
			disposed = true;
		}
		if (executor != null) {
			executor.shutdown();
			try {
				while (!executor.awaitTermination(1, TimeUnit.MINUTES))
					log.info("Waiting for the tasks of queue {} to finish", taskName);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				log.warn("Interrupted while waiting for queue {}", taskName);
			}
		}
		customDispose();
	}
}
