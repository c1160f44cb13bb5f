/*
 * Shows one comment and its replies: position 0 renders the comment and each later position one
 * reply. add_reply merges later pages of replies, skipping leading ones whose rid is already
 * loaded. It then copies the page's total and advances the next offset. Tapping a reply stores its
 * author's uid in select_uid and prefills the supplied TextView with a reply prefix. Tapping the
 * comment avatar opens the author's home page.
 */
package adapter;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.FlowerApp;

import bean.TopicComment;
import bean.TopicReply;
import bean.TopicReplyList;

import flower.flower.HomePageActivity;
import flower.flower.R;

public class TopicCommentAdapter extends RecyclerView.Adapter<BaseViewHolder>{

    public TopicComment comment;
    /**
     * Stays 0 until a reply row is tapped, then holds that reply's r_author uid.
     */
    public int select_uid=0;
    public TextView editText;
    public TopicCommentAdapter(TopicComment _comment,TextView et)
    {
        setComment(_comment);
        editText=et;
    }
    /**
     * Linear scan over loaded replies by rid; only reached when comment.reply is non-null.
     */
    boolean check(TopicReply reply)
    {
        for(int i=0;i<comment.reply.replys.size();++i)
        {
            if(comment.reply.replys.get(i).rid==reply.rid) return true;
        }
        return false;
    }
    public void add_reply(TopicReplyList reply)
    {
        if(comment == null) return;
        if(comment.reply != null) {
            // Appends from the first reply not already loaded through the end of the page, e.g.
            // loaded rids 1–3 and incoming 2,3,4 appends only 4; entries after the first new one
            // are not checked.
            for(int i = 0;i < reply.replys.size();++i)
            {
                if(!check(reply.replys.get(i))){
                    comment.reply.replys.addAll(reply.replys.subList(i,reply.replys.size()));
                    break;
                }
            }
        }
        else comment.reply=reply;
        // Offset becomes page start plus page size, e.g. 10 + 10 = 20, whether or not anything was
        // appended.
        comment.reply.total=reply.total;
        comment.reply.start = reply.start + reply.replys.size();
    }
    public void setComment(TopicComment comment) {
        this.comment = comment;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view=null;
        switch (viewType)
        {
            case TopicCommentViewHolder.enum_viewholder_type_comment:
                view= LayoutInflater.from(parent.getContext()).inflate(R.layout.topic_comment_page_content_item,parent,false);
                return new TopicCommentViewHolder.CommentViewHolder(view);
            case TopicCommentViewHolder.enum_viewholder_type_reply:
                view=LayoutInflater.from(parent.getContext()).inflate(R.layout.topic_comment_reply_item,parent,false);
                return new TopicCommentViewHolder.ReplyViewHolder(view);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        if(comment != null){
            // One row for the comment plus one per loaded reply.
            count = 1;
            if(comment.reply != null) count += comment.reply.replys.size();
        }
        return count;
    }
    TopicReply get_reply(int position)
    {
        // Shifts by one because the comment occupies row 0; gives null for row 0 or when no
        // replies are loaded.
        if(comment != null && comment.reply != null && comment.reply.replys != null && position > 0) return comment.reply.replys.get(position-1);
        return null;
    }
    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        int viewtype=getItemViewType(position);
        switch (viewtype)
        {
            case TopicCommentViewHolder.enum_viewholder_type_comment:
                TopicCommentViewHolder.CommentViewHolder holder0=(TopicCommentViewHolder.CommentViewHolder)holder;
                holder0.refresh(comment);
                holder0.avatar.setTag(comment.author.uid);
                holder0.avatar.setOnClickListener(avatarclicklistener);
                break;
            case TopicCommentViewHolder.enum_viewholder_type_reply:
                TopicCommentViewHolder.ReplyViewHolder holder1=(TopicCommentViewHolder.ReplyViewHolder)holder;
                // The comment author's uid lets the holder leave out the reply target when that
                // target is the comment author.
                holder1.refresh(get_reply(position),comment.author.uid);
                holder1.itemView.setTag(get_reply(position).r_author.uid);
                // itemclicklistener reads only these keyed tags, not the plain tag set just above.
                holder1.itemView.setTag(R.id.name,get_reply(position).r_author.name);
                holder1.itemView.setTag(R.id.uid,get_reply(position).r_author.uid);
                holder1.itemView.setOnClickListener(itemclicklistener);
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TopicCommentViewHolder.enum_viewholder_type_comment:TopicCommentViewHolder.enum_viewholder_type_reply;
    }
    View.OnClickListener avatarclicklistener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int uid=(int)view.getTag();
            Activity activity = FlowerApp.getTopAcivity();
            Bundle bundle = new Bundle();
            bundle.putInt("uid",uid);
            bundle.putBoolean("from_rong",false);
            FlowerApp.startActivity(activity, HomePageActivity.class, bundle);
        }
    };
    View.OnClickListener itemclicklistener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            select_uid=(int)view.getTag(R.id.uid);
            String name=(String)view.getTag(R.id.name);
            // Replaces any text already in the field with 回复 plus the author name and a colon.
            editText.setText("回复"+name+":");
        }
    };
}
