/*
 * Holds the row views for the topic detail list. There is an abstract base type the adapter works
 * with, a holder that renders the topic body, author, HTML content or pictures and comment count,
 * and a holder that renders one comment with a short preview of its replies. The two int constants
 * are the view types the adapter returns from getItemViewType and switches on when creating and
 * binding rows. Each refresh clears the containers it fills, because RecyclerView reuses holders
 * across positions.
 */
package adapter;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bean.TopicBrief;
import bean.TopicComment;
import bean.TopicReply;

import com.facebook.drawee.view.SimpleDraweeView;

import custview.CustWrapContentDraweeView;

import editor.FullHtml;
import editor.HtmlTagHandler;
import editor.UrlImageGetter;

import flower.flower.R;

import util.DensityUtil;
import util.General;

public class ArticleTopicViewHolder {
    /**
     * These must stay distinct; the adapter maps position 0 to the content type and every other
     * position to the comment type.
     */
    public static final int enum_viewholder_content = 0;
    public static final int enum_viewholder_comment = 1;

    /**
     * Common type so one adapter can create and bind both row kinds through a single generic
     * parameter.
     */
    public static abstract class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Views are looked up once when the holder is created and reused on each refresh.
     */
    public static class ContentViewHolder extends ViewHolder {
        public TextView    name;
        public SimpleDraweeView  avatar;
        public TextView    time;
        public TextView    title;
        public TextView    comments;
        public LinearLayout ll_media;

        public ContentViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_name1);
            time = itemView.findViewById(R.id.tv_time);
            title = itemView.findViewById(R.id.tv_title);
            avatar = itemView.findViewById(R.id.iv_avatar);
            ll_media = itemView.findViewById(R.id.ll_fumeiti);
            comments = itemView.findViewById(R.id.tv_comments);
        }

        /**
         * Fills the header from a topic brief; a null brief leaves the views as they were. The
         * author's name and avatar are set only when an author is present.
         */
        public void refresh(TopicBrief topic) {
            if (topic == null) {
                return;
            }
            if (topic.author != null) {
                name.setText(topic.author.name);
                avatar.setImageURI(General.parseUri(topic.author.avatar));
            }
            time.setText(topic.create_time);
            title.setText(topic.title);

            // Leading and trailing whitespace and every tab are stripped before the HTML is
            // rendered into the media container.
            String content = topic.content.trim().replaceAll("\t", "");
            // Clearing first keeps views from a previously bound topic out of a reused holder.
            ll_media.removeAllViews();
            final UrlImageGetter getter = new UrlImageGetter(null, ll_media.getContext());

            FullHtml.fromHtml(ll_media, content, getter, new HtmlTagHandler());

            // The count shown is whatever the brief holds, placed in parentheses after a fixed
            // label. The adapter overwrites that count with the loaded total when it has one.
            String totalcomments = "全部回帖" + "(" + topic.comments + ")";
            comments.setText(totalcomments);
            if (topic.pic != null && topic.pic.size() > 0) {
                // When the brief has pictures, the container is cleared again, so the picture list
                // replaces the rendered HTML content rather than following it.
                ll_media.removeAllViews();
                for (int i = 0; i < topic.pic.size(); i++) {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    CustWrapContentDraweeView view = new CustWrapContentDraweeView(ll_media.getContext());
                    view.setLayoutParams(lp);
                    view.setImageURI(General.parseUri(topic.pic.get(i)));
                    ll_media.addView(view);
                    // Each picture is followed by a full-width spacer 10 pixels tall, e.g. three
                    // pictures yield six child views.
                    View space = new View(ll_media.getContext());
                    LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
                    space.setLayoutParams(l);
                    ll_media.addView(space);
                }
            }
        }
    }

    /**
     * Binds a single comment row: author, time, floor label, text and up to two reply lines.
     */
    public static class CommentViewHolder extends ViewHolder {
        public TextView name;
        public SimpleDraweeView avatar;
        public TextView time;
        public TextView content;
        public TextView lc;
        public LinearLayout ll_reply;
        public ImageView reply;
        public View content_below;
        public View finish_below;

        public CommentViewHolder(@NonNull View v) {
            super(v);
            name = v.findViewById(R.id.tv_name1);
            avatar = v.findViewById(R.id.iv_avatar);
            time = v.findViewById(R.id.tv_create_time);
            reply = v.findViewById(R.id.iv_reply);
            content = v.findViewById(R.id.tv_content);
            ll_reply = v.findViewById(R.id.ll_reply);
            content_below = v.findViewById(R.id.content_space);
            finish_below = v.findViewById(R.id.reply_space);
            lc = v.findViewById(R.id.tv_lc);
        }

        /**
         * Builds one reply line as the author, then optionally a marker and a target name, then a
         * colon and the text. The author name is blue and carries a click span whose handler does
         * nothing. The marker and the blue target name appear only when the reply's c_author and
         * r_author have different uids; e.g. uids 5 and 5 give just author:text.
         */
        void set_reply(TopicReply topicreply, TextView v) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            String targetName, authorName, content;
            targetName = topicreply.c_author.name;
            authorName = topicreply.r_author.name;
            content = topicreply.content;
            SpannableString authorSpan, contentSpan, markerSpan, targetSpan;
            targetSpan = null;
            markerSpan = null;
            authorSpan = new SpannableString(authorName);
            authorSpan.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View v) {

                }
            }, 0, authorName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            authorSpan.setSpan(new ForegroundColorSpan(Color.BLUE), 0, authorName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (topicreply.c_author.uid != topicreply.r_author.uid) {
                markerSpan = new SpannableString("回复");
                targetSpan = new SpannableString(targetName);
                targetSpan.setSpan(new ForegroundColorSpan(Color.BLUE), 0, targetName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            contentSpan = new SpannableString(content);
            builder.append(authorSpan);
            if (markerSpan != null) {
                builder.append(markerSpan);
            }
            if (targetSpan != null) {
                builder.append(targetSpan);
            }
            // The colon is appended in every case, right after the last name.
            builder.append(new SpannableString(":"));
            builder.append(contentSpan);
            v.setText(builder);
        }

        /**
         * Returns the label view for extra replies when there are more than two, otherwise null,
         * so the caller can attach its own click handling.
         */
        public View refresh(TopicComment topiccomment, int floor) {
            View more = null;
            // floor is the adapter position, so the first comment shows as F1.
            lc.setText("F"+floor);
            avatar.setImageURI(General.parseUri(topiccomment.author.avatar));
            time.setText(General.make_create_time(topiccomment.create_time));

            name.setText(topiccomment.author.name);
            content.setText(topiccomment.content);

            // Reply views from a previous binding are removed before new ones are added.
            ll_reply.removeAllViews();
            int replys = 0;
            if (topiccomment.reply != null && topiccomment.reply.replys != null) {
              replys = topiccomment.reply.replys.size();
            }

            if (replys > 0) {
                // a recycled holder may have hidden these for a comment without replies
                ll_reply.setVisibility(View.VISIBLE);
                finish_below.setVisibility(View.VISIBLE);
                // The first reply line sits 13dp below the comment text; the second uses 15dp.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(DensityUtil.dip2Px(ll_reply.getContext(), ViewGroup.LayoutParams.WRAP_CONTENT), ViewGroup.LayoutParams.WRAP_CONTENT));
                lp.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13.0f, ll_reply.getResources().getDisplayMetrics()), 0, 0);
                TextView tv = new TextView(ll_reply.getContext());
                tv.setLayoutParams(lp);
                ll_reply.addView(tv);
                set_reply(topiccomment.reply.replys.get(0), tv);
                // At most two replies are written out, however many the comment has.
                if (replys > 1) {
                    lp = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(DensityUtil.dip2Px(ll_reply.getContext(), ViewGroup.LayoutParams.WRAP_CONTENT), ViewGroup.LayoutParams.WRAP_CONTENT));
                    lp.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, ll_reply.getResources().getDisplayMetrics()), 0, 0);
                    tv = new TextView(ll_reply.getContext());
                    tv.setLayoutParams(lp);
                    ll_reply.addView(tv);
                    set_reply(topiccomment.reply.replys.get(1), tv);

                }
                // With three or more replies, a right-aligned blue label is added 30dp below. Its
                // own click handler is empty, and the adapter replaces it using the returned view.
                if (replys > 2) {
                    lp = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(DensityUtil.dip2Px(ll_reply.getContext(), ViewGroup.LayoutParams.WRAP_CONTENT), ViewGroup.LayoutParams.WRAP_CONTENT));
                    lp.setMargins(0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0f, ll_reply.getResources().getDisplayMetrics()),10,0);
                    lp.gravity = Gravity.RIGHT;
                    tv = new TextView(ll_reply.getContext());
                    tv.setLayoutParams(lp);
                    tv.setTextColor(Color.BLUE);
                    ll_reply.addView(tv);
                    tv.setText("更多回复");
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
                    more = tv;
                }
             } else {
                // no reply
                ll_reply.setVisibility(View.GONE);
                finish_below.setVisibility(View.GONE);
            }
            return more;
        }
    }

    public static class MaryaneViewHolder extends ViewHolder {
        public MaryaneViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
