/*
 * Feeds a RecyclerView with one topic. Position 0 shows the topic body, and each later position
 * shows one loaded comment, so the item count is one plus the comment count. setTopic and
 * add_comment keep the comment list, its total and its next start offset current, merging fetched
 * pages into the list already held. Binding tags avatars with a user id and comment rows with a
 * comment index. Two shared click listeners read those tags back to open a profile or a comment
 * thread from the top activity.
 */
package adapter;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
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

public class ArticleTopicAdapter extends RecyclerView.Adapter<ArticleTopicViewHolder.ViewHolder> {
    public Topic topic;

    /**
     * Advances the stored start past the comments that arrived with the topic, e.g. start 0 with
     * 20 comments becomes 20. Expects comments to be non-null whenever comment is set.
     */
    public void setTopic(Topic t) {
        topic = t;
        if (topic.comment != null) {
            topic.comment.start = topic.comment.start+topic.comment.comments.size();
        }
    }

    /**
     * Shared by the topic header and every comment row. It reads the Integer user id that
     * onBindViewHolder put in the avatar tag and opens that user's home page with from_rong set to
     * false.
     */
    View.OnClickListener avatarclicklistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int uid = (Integer)v.getTag();
            Activity act = FlowerApp.getTopAcivity();
            Bundle bundle = new Bundle();
            bundle.putInt("uid",uid);
            bundle.putBoolean("from_rong", false);
            FlowerApp.startActivity(act, HomePageActivity.class, bundle);
        }
    };

    /**
     * Reports whether a comment with the same cid is already held, scanning from the newest end of
     * the list. Returns false when the list is empty. Requires topic.comment to be set.
     */
    private boolean check(TopicComment comment) {
        boolean exist = false;
        int old = topic.comment.comments.size();
        if (old > 0) {
            for (int i = old-1; i >=0; i--) {
                if (topic.comment.comments.get(i).cid == comment.cid) {
                    exist = true;
                   break;
                }
            }
        }
        return exist;
    }

    /**
     * Merges a fetched page. It skips the leading comments already held, then appends the first
     * unseen one together with everything after it, without checking those later ones. Example:
     * held cids 1,2,3 and a page of 2,3,4,5 appends 4 and 5. If every comment is already held
     * nothing is added, but total and start are still taken from the page. Does nothing before
     * setTopic has supplied a topic.
     */
    public void add_comment(TopicCommentList comments) {
        if (topic == null) {
          return;
        }

        if (topic.comment != null) {
            for (int i = 0; i < comments.comments.size(); i++) {
                boolean exist = check(comments.comments.get(i));
                if (!exist) {
                    topic.comment.comments.addAll(comments.comments.subList(i, comments.comments.size()));
                    break;
                }
            }
        } else {
            // With no comments held yet, the page object itself becomes the topic's comment list.
            topic.comment = comments;
        }
        topic.comment.total = comments.total;
        // The next start is the page's start plus its size, e.g. start 20 with 10 comments gives
        // 30.
        topic.comment.start = comments.start+comments.comments.size();
    }

    @NonNull
    @Override
    public ArticleTopicViewHolder.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View v;
        // View types come from getItemViewType: the topic body layout for type 0 and the comment
        // layout for type 1.
        switch (viewType) {
            case ArticleTopicViewHolder.enum_viewholder_content:
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.articletopic_content_item, viewGroup, false);
                return new ArticleTopicViewHolder.ContentViewHolder(v);
            case ArticleTopicViewHolder.enum_viewholder_comment:
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.topic_comment_content_item, viewGroup, false);
                return new ArticleTopicViewHolder.CommentViewHolder(v);
        }
        return null;
    }


    @Override
    public void onBindViewHolder(@NonNull ArticleTopicViewHolder.ViewHolder viewHolder, final int floor) {
         int view_type = getItemViewType(floor);
         View more = null;
         switch (view_type) {
             case ArticleTopicViewHolder.enum_viewholder_content:
                 ArticleTopicViewHolder.ContentViewHolder holder = (ArticleTopicViewHolder.ContentViewHolder)viewHolder;
                 // Copies the latest total into the brief so the header count reflects comments
                 // fetched after the topic was loaded.
                 if (topic.comment != null) {
                     topic.brief.comments = topic.comment.total;
                 }
                 holder.refresh(topic.brief);
                 // The uid tag is what avatarclicklistener reads back on click.
                 holder.avatar.setTag(topic.brief.author.uid);
                 holder.avatar.setOnClickListener(avatarclicklistener);
                 break;
             case ArticleTopicViewHolder.enum_viewholder_comment:
                 // Position 0 is the header, so the comment at floor n is list index n-1. Floor
                 // itself is passed on as the shown floor number.
                 int index = floor-1;
                 ArticleTopicViewHolder.CommentViewHolder comment_holder = (ArticleTopicViewHolder.CommentViewHolder)viewHolder;
                 TopicComment comment = topic.comment.comments.get(index);
                 more = comment_holder.refresh(topic.comment.comments.get(index), floor);
                 // Both the row and the optional more-replies view carry the list index so
                 // listener can find the comment.
                 comment_holder.itemView.setTag(index);
                 comment_holder.itemView.setOnClickListener(listener);
                 if (more != null) {
                     more.setTag(index);
                     more.setOnClickListener(listener);
                 }
                 if (comment != null) {
                     comment_holder.avatar.setTag(comment.author.uid);
                     comment_holder.avatar.setOnClickListener(avatarclicklistener);
                 }
                 break;
        }
    }

    /**
     * Opens the comment thread for the row whose index tag was set in onBindViewHolder, passing
     * the comment and the topic author's uid.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int index = (Integer)v.getTag();

            TopicComment comment = topic.comment.comments.get(index);
            Bundle bundle = new Bundle();
            bundle.putParcelable("topiccomment", comment);
            bundle.putInt("topic_author", topic.brief.author.uid);
            FlowerApp.startActivity(FlowerApp.getTopAcivity(), TopicCommentActivity.class, bundle);
        }
    };

    /**
     * One row for the topic plus one per loaded comment; zero before a topic is set.
     */
    @Override
    public int getItemCount() {
        int ret =0;
        if (topic != null) {
            ret += 1;
            if (topic.comment != null && topic.comment.comments != null) {
                ret += topic.comment.comments.size();
            }
        }
        return ret;
    }

    @Override
    public int getItemViewType(int floor) {
        return floor==0? ArticleTopicViewHolder.enum_viewholder_content:ArticleTopicViewHolder.enum_viewholder_comment;
    }
}
