/*
 * Groups a list of twitter4j users with flags for follower, followed or crawled-profile status and
 * a user type id.
 */
package com.telnerex.crawl.camel.twitter;

import java.util.List;

import twitter4j.User;

public class CustomUser {
    List<User> userList;
    boolean isFollower;
    boolean isCrawlingProfile;
    boolean isFollowing;
    int userTypeId;

    /**
     * The parameter order is isFollowing before isCrawlingProfile, which differs from the field
     * order, so callers must pass the flags in this order.
     */
    public CustomUser(List<User> userList, boolean isFollower, boolean isFollowing, boolean isCrawlingProfile , int userTypeId) {
        this.userList = userList;
        this.isFollower = isFollower;
        this.isCrawlingProfile=isCrawlingProfile;
        this.isFollowing=isFollowing;
        this.userTypeId=userTypeId;
    }
}
