// Stand-in for the IM SDK's PeerMessageHandler (com.torvinor.bauhinia.db): keeps the current uid.
package com.torvinor.bauhinia.db;

public class PeerMessageHandler {
    private static final PeerMessageHandler instance = new PeerMessageHandler();

    public static PeerMessageHandler getInstance() { return instance; }

    long uid;

    public void setUID(long uid) { this.uid = uid; }
}
