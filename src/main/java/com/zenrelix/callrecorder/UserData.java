package com.zenrelix.callrecorder;

/**
 * Data for a user
 */
public class UserData {
    /**
     * Plain holder for a user's id and name, with no behaviour.
     */
    String userId;
    String userName;
}
