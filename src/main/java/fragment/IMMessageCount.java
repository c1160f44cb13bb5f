package fragment;

import flower.flower.MainActivity;

import galvitor.ConversationDB;

/**
 * Keeps the unread total of the IM conversations and shows it on the community tab's badge.
 * add() runs when IM starts, remove() at logout; both may be repeated.
 */
public class IMMessageCount {
    private static final IMMessageCount instance = new IMMessageCount();

    public static IMMessageCount getInstance() {
        return instance;
    }

    boolean started = false;
    int count = 0;

    public void add() {
        started = true;
        refresh();
    }

    public void remove() {
        started = false;
        count = 0;
        show();
    }

    // Reads the total again, e.g. after a conversation's unread count changed.
    public void refresh() {
        if (!started) return;
        count = ConversationDB.getInstance().getUnreadCount();
        show();
    }

    void show() {
        MainActivity activity = MainActivity.mainActivity;
        if (activity != null) {
            activity.set_coc_tip(count);
        }
    }
}
