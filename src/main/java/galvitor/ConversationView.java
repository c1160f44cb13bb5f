package galvitor;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import flower.flower.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import util.General;

/**
 * Shows one Conversation and stays registered as its property change listener, so the labels,
 * avatar and badge refresh when the model changes.
 */
public class ConversationView extends FrameLayout implements PropertyChangeListener {
    private Conversation conversation = null;

    protected Context context;
    protected LayoutInflater inflater;

    public ConversationView(Context context) {
        super(context);
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.inflater.inflate(R.layout.conversation_message, this);
    }

    public void setConversation(Conversation conversation) {
        // Detach from the previously shown conversation first, or a reused view would keep
        // receiving updates for a conversation it no longer shows.
        if (this.conversation != null) {
            this.conversation.removePropertyChangeListener(this);
        }
        this.conversation = conversation;
        // The argument must not be null; it is dereferenced immediately.
        this.conversation.addPropertyChangeListener(this);
        TextView nameView = (TextView) this.findViewById(R.id.name);
        nameView.setText(conversation.getName());

        TextView detailView = (TextView) this.findViewById(R.id.content);
        detailView.setText(conversation.getDetail());

        // Null and empty avatar strings both reach parseUri as null.
        String avatarURL = null;
        if (!TextUtils.isEmpty(conversation.getAvatar())) {
            avatarURL = conversation.getAvatar();
        }

        SimpleDraweeView imageView = (SimpleDraweeView) this.findViewById(R.id.header);
        imageView.setImageURI(General.parseUri(avatarURL));

        setUnreadCount();
    }

    private void setUnreadCount() {
        TextView unReadCount = (TextView) findViewById(R.id.unReadCount);
        // A zero or negative count hides the badge with GONE, so it takes no layout space.
        if (conversation.getUnreadCount() > 0) {
            unReadCount.setVisibility(View.VISIBLE);
            unReadCount.setText(String.valueOf(conversation.getUnreadCount()));
        } else {
            unReadCount.setVisibility(View.GONE);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        //属性更改回调函数，属性更改后更新view中的属性
        if (evt.getPropertyName().equals("detail")) {
            TextView detailView = (TextView) this.findViewById(R.id.content);
            detailView.setText(conversation.getDetail());
        } else if (evt.getPropertyName().equals("name")) {
            TextView nameView = (TextView) findViewById(R.id.name);
            nameView.setText(conversation.getName());
        } else if (evt.getPropertyName().equals("avatar")) {
            String avatarURL = null;
            if (!TextUtils.isEmpty(conversation.getAvatar())) {
                avatarURL = conversation.getAvatar();
            }

            SimpleDraweeView imageView = (SimpleDraweeView) this.findViewById(R.id.header);
            imageView.setImageURI(General.parseUri(avatarURL));
        } else if (evt.getPropertyName().equals("unreadCount")) {
            setUnreadCount();
        }

    }
}
