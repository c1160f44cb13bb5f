// Stand-in for the IM SDK's chat screen (com.torvinor.bauhinia.PeerMessageActivity): messages from PeerMessageDB; nothing is sent to a server.
package com.torvinor.bauhinia;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torvinor.bauhinia.db.PeerMessageDB;

import galvitor.Conversation;
import galvitor.ConversationDB;

public class PeerMessageActivity extends Activity {
    long peerUID;
    long currentUID;
    String peerName;
    String myName;
    ArrayAdapter<String> adapter;
    EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        peerUID = getIntent().getLongExtra("peer_uid", 0);
        currentUID = getIntent().getLongExtra("current_uid", 0);
        peerName = getIntent().getStringExtra("peer_name");
        myName = getIntent().getStringExtra("my_name");

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(peerName);
        root.addView(title);

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        Cursor cursor = PeerMessageDB.getInstance().queryMessages(peerUID);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                adapter.add(line(cursor.getLong(0), cursor.getString(1)));
            }
            cursor.close();
        }
        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout bar = new LinearLayout(this);
        input = new EditText(this);
        bar.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button send = new Button(this);
        send.setText("发送");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        bar.addView(send);
        root.addView(bar);
        setContentView(root);
    }

    String line(long sender, String content) {
        return (sender == currentUID ? myName : peerName) + ": " + content;
    }

    void send() {
        String text = input.getText().toString();
        if (TextUtils.isEmpty(text)) return;
        PeerMessageDB.getInstance().insertMessage(peerUID, currentUID, peerUID, text);
        ConversationDB.getInstance().addConversation(peerUID, Conversation.CONVERSATION_PEER, peerName);
        adapter.add(line(currentUID, text));
        input.setText("");
    }
}
