/*
 * Holds the mutable per-crawl state kept in a context's custom properties under
 * crawlingProperties. It covers the paging ids, three completion flags, and an exception flag with
 * its code and message. The controller seeds it when a non-live crawl starts. The poller reads the
 * flags to finish or fail a job, and stopJob and the poller both read the ids to store maxId and
 * sinceId back on the data source.
 */
package com.telnerex.crawl.camel.twitter;

public class TwitterCrawlerProperties {

    /**
     * Null until set, but the controller always sets both maxId and sinceId before storing the
     * object in the context.
     */
    private Long maxId = null;
    private Long sinceId = null;
    private boolean isTweetsCompleted;
    private boolean isFollowersCompleted;
    private boolean isFriendsCompleted;
    /**
     * Starts null. stopJob copies it into sinceId for an incremental crawl only when it is
     * non-null.
     */
    private Long newSinceId = null;
    private boolean isIncremental;
    /**
     * When true, the poller fails the job using errorCode and, if not blank, exceptionMessage.
     */
    private boolean hasException;
    private String exceptionMessage;
    private int errorCode;

    public int getErrorCode() {
        return errorCode;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }
    public Long getMaxId() {
        return maxId;
    }
    public Long getNewSinceId() {
        return newSinceId;
    }
    public Long getSinceId() {
        return sinceId;
    }
    public boolean isFollowersCompleted() {
        return isFollowersCompleted;
    }
    public boolean isFriendsCompleted() {
        return isFriendsCompleted;
    }
    public boolean isHasException() {
        return hasException;
    }
    public boolean isIncremental() {
        return isIncremental;
    }
    public boolean isTweetsCompleted() {
        return isTweetsCompleted;
    }
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }
    public void setFollowersCompleted(boolean isFollowersCompleted) {
        this.isFollowersCompleted = isFollowersCompleted;
    }
    public void setFriendsCompleted(boolean isFriendsCompleted) {
        this.isFriendsCompleted = isFriendsCompleted;
    }
    public void setHasException(boolean hasException) {
        this.hasException = hasException;
    }
    public void setIncremental(boolean isIncremental) {
        this.isIncremental = isIncremental;
    }
    public void setMaxId(Long maxId) {
        this.maxId = maxId;
    }
    public void setNewSinceId(Long newSinceId) {
        this.newSinceId = newSinceId;
    }
    public void setSinceId(Long sinceId) {
        this.sinceId = sinceId;
    }
    public void setTweetsCompleted(boolean isTweetsCompleted) {
        this.isTweetsCompleted = isTweetsCompleted;
    }

}
