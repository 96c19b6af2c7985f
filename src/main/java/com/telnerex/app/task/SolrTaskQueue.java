/*
 * Declares an empty class that has no fields or methods.
 */
package com.telnerex.app.task;

public class SolrTaskQueue {
}
