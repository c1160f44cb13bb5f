package galvitor;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * One row of the conversation table. Setters fire the property names ConversationView listens to.
 */
public class Conversation {
    public static final int CONVERSATION_PEER = 1;

    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    public long rowid;
    public long cid;
    public int type;

    private String name;
    private String detail;
    private String avatar;
    private int unreadCount;

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    public String getName() { return name; }

    public void setName(String name) {
        String old = this.name;
        this.name = name;
        changeSupport.firePropertyChange("name", old, name);
    }

    public String getDetail() { return detail; }

    public void setDetail(String detail) {
        String old = this.detail;
        this.detail = detail;
        changeSupport.firePropertyChange("detail", old, detail);
    }

    public String getAvatar() { return avatar; }

    public void setAvatar(String avatar) {
        String old = this.avatar;
        this.avatar = avatar;
        changeSupport.firePropertyChange("avatar", old, avatar);
    }

    public int getUnreadCount() { return unreadCount; }

    public void setUnreadCount(int unreadCount) {
        int old = this.unreadCount;
        this.unreadCount = unreadCount;
        changeSupport.firePropertyChange("unreadCount", old, unreadCount);
    }
}
