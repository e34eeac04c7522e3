/*
 * Holds a single process-wide set of chat settings. Each setter returns the same instance so calls
 * can be chained. Each getter returns the value as stored, and any field never set stays null.
 */
package com.talrinix.sdk.chat;

import java.util.HashMap;

/**
 * The live chat's settings, filled by BTManager.startChat and read by FullScreenChatActivity.
 */
public class ChatConfiguration {
    private String licenceNumber;
    private String groupId;
    private String visitorName;
    private String visitorEmail;
    /**
     * The setter stores the caller's map by reference, so later changes to that map show up in any
     * chat window opened afterwards.
     */
    private HashMap<String, String> customParams;

    private ChatConfiguration() {
    }

    /**
     * The JVM creates INSTANCE when ChatHolder is first touched, which is on the first getInstance
     * call, and class initialisation makes this thread-safe without locks.
     */
    private static final class ChatHolder {
        private static final ChatConfiguration INSTANCE = new ChatConfiguration();
    }

    public static ChatConfiguration getInstance() {
        return ChatHolder.INSTANCE;
    }

    /**
     * Setters never clear the other fields, so settings from an earlier chat stay in place unless
     * they are set again.
     */
    public ChatConfiguration licenceNumber(String licenceNumber) {
        this.licenceNumber = licenceNumber;
        return this;
    }

    public ChatConfiguration groupId(String groupId) {
        this.groupId = groupId;
        return this;
    }

    public ChatConfiguration visitorName(String visitorName) {
        this.visitorName = visitorName;
        return this;
    }

    public ChatConfiguration visitorEmail(String visitorEmail) {
        this.visitorEmail = visitorEmail;
        return this;
    }

    public ChatConfiguration customParams(HashMap<String, String> customParams) {
        this.customParams = customParams;
        return this;
    }

    public String getLicenceNumber() {
        return licenceNumber;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getVisitorName() {
        return visitorName;
    }

    public String getVisitorEmail() {
        return visitorEmail;
    }

    public HashMap<String, String> getCustomParams() {
        return customParams;
    }
}
