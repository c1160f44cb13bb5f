package fragment;

import flower.flower.MainActivity;

import galvitor.ConversationDB;

/**
 * Shows the unread total of the IM conversations on the community tab's badge. People calls add()
 * when IM starts and remove() at logout, after setting ConversationDB's db (null when logged out).
 */
public class IMMessageCount {
    private static final IMMessageCount instance = new IMMessageCount();

    public static IMMessageCount getInstance() {
        return instance;
    }

    public void add() {
        refresh();
    }

    public void remove() {
        refresh();
    }

    // Reads the total again, e.g. after a conversation's unread count changed.
    public void refresh() {
        MainActivity activity = MainActivity.mainActivity;
        if (activity != null) {
            activity.set_coc_tip(ConversationDB.getInstance().getUnreadCount());
        }
    }
}
