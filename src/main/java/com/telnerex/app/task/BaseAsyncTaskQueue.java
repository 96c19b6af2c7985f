package com.telnerex.app.task;

/**
 * Empty class; CSVTaskQueue extends com.telnerex.task.BaseAsyncTaskQueue instead.
 */
public class BaseAsyncTaskQueue {
}
