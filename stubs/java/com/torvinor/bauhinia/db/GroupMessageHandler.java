// Stand-in for the IM SDK's GroupMessageHandler (com.torvinor.bauhinia.db): keeps the current uid.
package com.torvinor.bauhinia.db;

public class GroupMessageHandler {
    private static final GroupMessageHandler instance = new GroupMessageHandler();

    public static GroupMessageHandler getInstance() { return instance; }

    long uid;

    public void setUID(long uid) { this.uid = uid; }
}
