/*
 * Mutable holder for one snapshot of a DIH import, filled in by the DIH client and read by the
 * controller's status poller.
 */
package com.telnerex.app.business.crawl.dih;

/**
 * DIH client status representation
 */
public class DIHStatus
{
    public enum Status { IDLE, BUSY, FAILED, UNKNOWN }

    /**
     * Starts as UNKNOWN with all counters at zero. The poller treats UNKNOWN through its default
     * branch, which changes no job state.
     */
    private Status status = Status.UNKNOWN;
    private long docsAdded = 0;
    private long docsDeleted = 0;
    private long docsFailed = 0;
    /**
     * Stays null until set. The poller treats null or blank as no error.
     */
    private String error;

    public long getDocsAdded()
    {
        return docsAdded;
    }

    public long getDocsDeleted()
    {
        return docsDeleted;
    }

    public long getDocsFailed()
    {
        return docsFailed;
    }

    public String getError()
    {
        return error;
    }

    public Status getStatus()
    {
        return status;
    }

    public void setDocsAdded(long docsAdded)
    {
        this.docsAdded = docsAdded;
    }

    public void setDocsDeleted(long docsDeleted)
    {
        this.docsDeleted = docsDeleted;
    }

    public void setDocsFailed(long docsFailed)
    {
        this.docsFailed = docsFailed;
    }

    public void setError(String error)
    {
        this.error = error;
    }

    public void setStatus(Status status)
    {
        this.status = status;
    }

}
