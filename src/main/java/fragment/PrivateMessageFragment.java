/*
 * Builds its view in code as a ScrollView that wraps one vertical LinearLayout, and load rebuilds
 * every row from scratch. Opening a conversation clears its unread count in three places, in this
 * order: the database row, the Conversation object, whose listeners include its ConversationView,
 * and the tab badge total through IMMessageCount. It then starts PeerMessageActivity with the
 * peer's and the current user's names, avatars and ids.
 */
package fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.FlowerApp;

import com.torvinor.bauhinia.PeerMessageActivity;

import galvitor.Conversation;
import galvitor.ConversationDB;
import galvitor.ConversationView;

/**
 * The IM conversation list inside FragmentCoc. Rows come from ConversationDB and are reloaded on
 * every resume; a tap clears the unread count and opens the chat with that peer.
 */
public class PrivateMessageFragment extends Fragment {
    LinearLayout list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        ScrollView scrollView = new ScrollView(getActivity());
        list = new LinearLayout(getActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(list);
        return scrollView;
    }

    @Override
    public void onResume() {
        super.onResume();
        load();
    }

    void load() {
        // Clearing first stops rows from piling up, since onResume calls load each time the
        // fragment returns.
        list.removeAllViews();
        for (final Conversation conv : ConversationDB.getInstance().getConversations()) {
            ConversationView view = new ConversationView(getActivity());
            view.setConversation(conv);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(conv);
                }
            });
            list.addView(view);
        }
    }

    void open(Conversation conv) {
        // The database is written first, so the SUM that IMMessageCount.refresh reads already
        // includes the cleared row.
        ConversationDB.getInstance().setUnread(conv.rowid, 0);
        conv.setUnreadCount(0);
        IMMessageCount.getInstance().refresh();

        Intent intent = new Intent(getActivity(), PeerMessageActivity.class);
        intent.putExtra("peer_uid", conv.cid);
        intent.putExtra("peer_name", conv.getName());
        intent.putExtra("peer_avatar", conv.getAvatar());
        intent.putExtra("my_name", FlowerApp.getInstance().getPeople().get_name());
        intent.putExtra("my_avatar", FlowerApp.getInstance().getPeople().get_avatar());
        // The cast makes current_uid a long extra, the same type as peer_uid, which is taken from
        // the long cid.
        intent.putExtra("current_uid", (long) FlowerApp.getInstance().getPeople().get_uid());
        startActivity(intent);
    }
}
