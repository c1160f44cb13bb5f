/*
 * Shows one topic as a RecyclerView list: a header row at position 0 for the topic itself, then
 * one row per loaded comment. setTopic installs the topic, and add_comment merges each later page
 * of comments into topic.comment, updating the total and the offset for the next request. The bind
 * step tags views with either a comment index or an author uid. The two shared click listeners
 * read those tags back, opening either the comment's own page or the author's home page.
 */
package adapter;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.FlowerApp;

import bean.Topic;
import bean.TopicComment;
import bean.TopicCommentList;

import flower.flower.HomePageActivity;
import flower.flower.R;
import flower.flower.TopicCommentActivity;

public class TopicAdapter extends RecyclerView.Adapter<TopicViewHolder.ViewHolder>{
    public Topic topic;
    public void setTopic(Topic t)
    {
        topic=t;
        // Moves the next-page offset past the comments already bundled with the topic, e.g. start
        // 0 with 20 comments becomes 20.
        if(topic.comment != null) topic.comment.start += topic.comment.comments.size();
    }
    /**
     * Returns true if any loaded comment has the same cid, scanning from the last one backwards;
     * it reads topic.comment, so it is only called once that is non-null.
     */
    private boolean check(TopicComment comment)
    {
        int count = topic.comment.comments.size();
        if(count > 0)
        {
            for(int i = count - 1;i >= 0;--i)
            {
                if(topic.comment.comments.get(i).cid == comment.cid) return true;
            }
        }
        return false;
    }
    public void add_comment(TopicCommentList comment)
    {
        if(topic == null) return;
        if(topic.comment != null) {
            // Finds the first incoming comment not already loaded, then appends it and every
            // comment after it without further checks. Example: loaded cids 1–5, incoming 4,5,6,7
            // stops at i=2 and appends 6,7. If every incoming cid is present, nothing is appended.
            for (int i = 0; i < comment.comments.size(); ++i) {
                if(!check(comment.comments.get(i))) {
                    topic.comment.comments.addAll(comment.comments.subList(i, comment.comments.size()));
                    break;
                }
            }
        }
        else topic.comment=comment;
        // Total and offset come from the incoming page even when nothing was appended, e.g. page
        // start 20 with 10 items sets start to 30.
        topic.comment.total=comment.total;
        topic.comment.start = comment.start + comment.comments.size();
    }
    /**
     * Any view type other than the two constants yields null.
     */
    @Override
    public TopicViewHolder.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType)
        {
            case TopicViewHolder.enum_viewholder_content:
                view= LayoutInflater.from(parent.getContext()).inflate(R.layout.topic_content_item,parent,false);
                return new TopicViewHolder.ContentViewHolder(view);
            case TopicViewHolder.enum_viewholder_comment:
                view=LayoutInflater.from(parent.getContext()).inflate(R.layout.topic_comment_content_item,parent,false);
                return new TopicViewHolder.CommentViewHolder(view);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        // Zero rows before a topic is set, otherwise the header plus one row per comment.
        int count = 0;
        if(topic != null) {
            count = 1;
            if (topic.comment != null && topic.comment.comments != null) count += topic.comment.comments.size();
        }
        return count;
    }

    @Override
    public void onBindViewHolder(final TopicViewHolder.ViewHolder holder, final int position) {
        int viewtype = getItemViewType(position);
        switch (viewtype)
        {
            case TopicViewHolder.enum_viewholder_content:
                TopicViewHolder.ContentViewHolder cholder = (TopicViewHolder.ContentViewHolder)holder;
                // Copies the latest paged total into the brief so the header's comment count
                // matches what add_comment last received.
                if(topic.comment!=null) {
                    topic.brief.comments = topic.comment.total;
                }
                cholder.refresh(topic.brief);
                cholder.avatar.setTag(topic.brief.author.uid);
                cholder.avatar.setOnClickListener(avatarclicklistener);
                break;
            case TopicViewHolder.enum_viewholder_comment:
                TopicViewHolder.CommentViewHolder holder1= (TopicViewHolder.CommentViewHolder)holder;
                // The header occupies position 0, so adapter position 3 maps to comments[2]; this
                // index is the tag that listener reads back.
                final int real_position=position-1;
                final TopicComment comment=topic.comment.comments.get(real_position);
                // The adapter position doubles as the floor number; a non-null return is the "more
                // replies" link, which gets the same listener as the row.
                final View view=holder1.refresh(topic.comment.comments.get(real_position),position);
                holder.itemView.setTag(real_position);
                holder.itemView.setOnClickListener(listener);
                if(view != null)
                {
                    view.setTag(real_position);
                    view.setOnClickListener(listener);
                }
                if(comment != null) {
                    holder1.avatar.setTag(comment.author.uid);
                    holder1.avatar.setOnClickListener(avatarclicklistener);
                }
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return position==0?TopicViewHolder.enum_viewholder_content:TopicViewHolder.enum_viewholder_comment;
    }
    /**
     * Opens the comment page, passing the tapped comment as a Parcelable and the topic author's
     * uid.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int pos=(int)view.getTag();
            TopicComment comment=topic.comment.comments.get(pos);
            Bundle bundle=new Bundle();
            bundle.putParcelable("topiccomment",comment);
            bundle.putInt("topic_author",topic.brief.author.uid);
            FlowerApp.startActivity(FlowerApp.getTopAcivity(),TopicCommentActivity.class,bundle);
        }
    };
    /**
     * Shared by header and comment avatars; the uid comes from the avatar's tag set during
     * binding.
     */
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
}
