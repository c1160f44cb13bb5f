/*
 * A plain holder that ConversationDB fills in by writing its package-private fields directly. Of
 * those fields, only unreadCount has a setter. Listeners are held by PropertyChangeSupport, so
 * changes reach any view that registered.
 */
package galvitor;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * One row of the conversation table. setUnreadCount fires "unreadCount" to ConversationView.
 */
public class Conversation {
    /**
     * A value for the type field; addConversation matches rows on cid and type together.
     */
    public static final int CONVERSATION_PEER = 1;

    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    /**
     * rowid is the table's id column, which setUnread keys on; cid is the peer id that is passed
     * on as peer_uid.
     */
    public long rowid;
    public long cid;
    public int type;

    String name;
    String detail;
    String avatar;
    int unreadCount;

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    public String getName() { return name; }

    public String getDetail() { return detail; }

    public String getAvatar() { return avatar; }

    public int getUnreadCount() { return unreadCount; }

    public void setUnreadCount(int unreadCount) {
        int old = this.unreadCount;
        this.unreadCount = unreadCount;
        // PropertyChangeSupport does not fire when old and new are equal, so setting 0 on a
        // conversation that is already read notifies nobody.
        changeSupport.firePropertyChange("unreadCount", old, unreadCount);
    }
}
