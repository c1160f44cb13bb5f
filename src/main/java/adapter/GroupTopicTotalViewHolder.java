/*
 * Defines the two row holders for the group topic list and the view-type constants the adapter
 * uses to pick between them. Both holders find their views once and show a topic brief's author
 * avatar and name, formatted creation time, title, content and comment count. The image variant
 * also fills up to three picture slots.
 */
package adapter;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import bean.TopicBrief;

import com.facebook.drawee.view.SimpleDraweeView;

import flower.flower.R;

import util.General;

public class GroupTopicTotalViewHolder {
    /**
     * These values match what GroupTopicAdapter returns from getItemViewType.
     */
    public static final int enum_viewholder_topic = 1;
    public static final int enum_viewholder_topic_image = 2;

    public static class TopicViewHolder extends BaseViewHolder {
        public SimpleDraweeView head;
        public TextView name;
        public TextView time;
        public TextView title;
        public TextView content;
        public TextView comments;
        public ImageView status;

        public TopicViewHolder(View view) {
            super(view);
            head = view.findViewById(R.id.iv_head);
            name = view.findViewById(R.id.tv_name1);
            time = view.findViewById(R.id.tv_create_time);
            title = view.findViewById(R.id.tv_title);
            content = view.findViewById(R.id.tv_content);
            comments = view.findViewById(R.id.tv_comments);
        }
        /**
         * Author fields are set only when an author exists, and the time only when create_time is
         * present. The count is turned into text by string concatenation.
         */
        public void refresh(TopicBrief topic) {
            if (topic.author != null) {
                head.setImageURI(General.parseUri(topic.author.avatar));
            }

            if (topic.author != null) {
                name.setText(topic.author.name);
            }

            if (topic.create_time != null) {
                time.setText(General.make_create_time(topic.create_time));
            }
            title.setText(topic.title);
            content.setText(topic.content);
            comments.setText(""+ topic.comments);
        }
    }

    /**
     * Used for briefs with at least one picture; the layout has three fixed picture slots.
     */
    public static class TopicImageViewHolder extends BaseViewHolder {
        public SimpleDraweeView head;
        public TextView name;
        public TextView time;
        public TextView title;
        public TextView content;
        public TextView comments;

        public SimpleDraweeView image1, image2, image3;
        public ImageView status;

        public TopicImageViewHolder(@NonNull View view) {
            super(view);
            head = view.findViewById(R.id.iv_head);
            name = view.findViewById(R.id.tv_name1);
            time = view.findViewById(R.id.tv_create_time);
            title = view.findViewById(R.id.tv_title);
            content = view.findViewById(R.id.tv_content);
            comments = view.findViewById(R.id.tv_comments);

            image1 = view.findViewById(R.id.iv_image_1);
            image2 = view.findViewById(R.id.iv_image_2);
            image3 = view.findViewById(R.id.iv_image_3);
        }

        public void refresh(TopicBrief topic) {
            if (topic.author != null) {
                head.setImageURI(General.parseUri(topic.author.avatar));
            }

            if (topic.author != null) {
                name.setText(topic.author.name);
            }

            if (topic.create_time != null) {
                time.setText(General.make_create_time(topic.create_time));
            }
            title.setText(topic.title);
            content.setText(topic.content);
            comments.setText(""+ topic.comments);

            // Fills the slots in order and hides unused ones with INVISIBLE so they keep their
            // space, e.g. two pictures show image1 and image2 and hide image3. Pictures beyond the
            // third are not shown.
            if (topic.pic != null && topic.pic.size() > 0) {
                int num = topic.pic.size();
                if (num > 0) {
                    image1.setImageURI(General.parseUri(topic.pic.get(0)));
                    image1.setVisibility(View.VISIBLE);
                    if (num > 1) {
                        image2.setImageURI(General.parseUri(topic.pic.get(1)));
                        image2.setVisibility(View.VISIBLE);
                    }else {
                        image2.setVisibility(View.INVISIBLE);
                    }
                    if (num > 2) {
                        image3.setImageURI(General.parseUri(topic.pic.get(2)));
                        image3.setVisibility(View.VISIBLE);
                    } else {
                        image3.setVisibility(View.INVISIBLE);
                    }
                } else {
                    image1.setVisibility(View.INVISIBLE);
                    image2.setVisibility(View.INVISIBLE);
                    image3.setVisibility(View.INVISIBLE);
                }

            }
        }
    }
}
