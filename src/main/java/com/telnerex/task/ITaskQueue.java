package com.telnerex.task;

/**
 * Queue of tasks (e.g. batches of documents) processed in the background.
 */
public interface ITaskQueue {

	/** Adds a task; it may block while the queue is full. */
	void EnqueueTask(Object task);

	/** Waits for the queued tasks to finish and releases the queue. */
	void Dispose();
}
