// Stand-in for the IM client SDK's IMService (com.torvinor.im): keeps state only, opens no socket.
package com.torvinor.im;

import android.content.Context;

import com.torvinor.bauhinia.db.CustomerMessageHandler;
import com.torvinor.bauhinia.db.GroupMessageHandler;
import com.torvinor.bauhinia.db.PeerMessageHandler;
import com.torvinor.bauhinia.db.SyncKeyHandler;

import java.util.HashMap;

public class IMService {
    private static final IMService instance = new IMService();

    public static IMService getInstance() {
        return instance;
    }

    String host;
    String deviceID;
    String token;
    long syncKey;
    HashMap<Long, Long> superGroupSyncKeys = new HashMap<Long, Long>();
    PeerMessageHandler peerMessageHandler;
    GroupMessageHandler groupMessageHandler;
    CustomerMessageHandler customerMessageHandler;
    SyncKeyHandler syncKeyHandler;
    boolean started;
    boolean foreground = true;

    public void setHost(String host) { this.host = host; }

    public void setDeviceID(String deviceID) { this.deviceID = deviceID; }

    public void registerConnectivityChangeReceiver(Context context) { }

    public void setPeerMessageHandler(PeerMessageHandler handler) { peerMessageHandler = handler; }

    public void setGroupMessageHandler(GroupMessageHandler handler) { groupMessageHandler = handler; }

    public void setCustomerMessageHandler(CustomerMessageHandler handler) { customerMessageHandler = handler; }

    public void setToken(String token) { this.token = token; }

    public void clearSuperGroupSyncKeys() { superGroupSyncKeys.clear(); }

    public void addSuperGroupSyncKey(long groupID, long syncKey) { superGroupSyncKeys.put(groupID, syncKey); }

    public void setSyncKey(long syncKey) { this.syncKey = syncKey; }

    public void setSyncKeyHandler(SyncKeyHandler handler) { syncKeyHandler = handler; }

    public void start() { started = true; }

    public void stop() { started = false; }

    public void enterForeground() { foreground = true; }

    public void enterBackground() { foreground = false; }
}
