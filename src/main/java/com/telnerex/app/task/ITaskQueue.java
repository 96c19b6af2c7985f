/*
 * Declares an empty interface with no methods or constants.
 */
package com.telnerex.app.task;

public interface ITaskQueue {
}
