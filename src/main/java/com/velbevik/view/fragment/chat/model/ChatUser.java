/*
 * Holds one user's names, uid and per-voyage thread data. equals matches users by uid without
 * regard to case. isTourLeader reads a numeric role out of the nested threads map.
 */
package com.velbevik.view.fragment.chat.model;

import com.velbevik.tools.CommonUtils;

import java.util.Map;

public class ChatUser {

    public Map<String, Map<String, Object>> threads;

    public String firstName;

    public String lastName;

    public String userName;

    public String uid;

    public Map<String, Boolean> hasLoggedIn;

    public ChatUser(String firstName, String lastName, String userName, String uid, Map<String, Boolean> hasLoggedIn) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.userName = userName;
        this.uid = uid;
        this.hasLoggedIn = hasLoggedIn;
    }

    public ChatUser() {
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Map<String, Map<String, Object>> getThreads() {
        return threads;
    }

    public void setThreads(Map<String, Map<String, Object>> threads) {
        this.threads = threads;
    }


    @Override
    public boolean equals(Object other) {

        // Any object that is not a ChatUser, including null, is unequal, and a null uid on the
        // other object also gives false.
        if (other instanceof ChatUser) {
            return (CommonUtils
                    .nullToEmpty(this.uid).equalsIgnoreCase((
                            (ChatUser) other).uid));
        }
        return false;

    }

    /**
     * Uses voyageID as the key at both levels, first in threads and then in the map found there. A
     * missing threads map, voyage entry or role gives false, and a role whose text is not a whole
     * number makes Long.valueOf throw NumberFormatException.
     */
    public boolean isTourLeader(String voyageID) {

        if (threads != null) {
            Map<String, Object> leader = threads.get(voyageID);
            if (leader == null) {
                return false;
            }

            Object role = leader.get(voyageID);
            if (role == null) {
                return false;
            }
            // A role value of 2 marks the trip leader
            return Long.valueOf(role.toString()) == 2L;
        }
        return false;
    }
}
