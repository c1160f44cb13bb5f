/*
 * Shows a list of topic briefs in a RecyclerView, choosing a text-only or an image row for each
 * topic depending on whether it has pictures. setTopicList replaces the list and rebuilds a set of
 * tids. add_topic appends later pages, skipping topics already present and pages that start before
 * the current offset. Binding a row attaches click handlers that open the topic screen or its
 * author's home page for that position.
 */
package adapter;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.FlowerApp;

import bean.TopicBrief;
import bean.TopicList;

import flower.flower.HomePageActivity;
import flower.flower.R;
import flower.flower.TopicActivity;

import java.util.HashMap;

public class GroupTopicAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    /**
     * Also carries total and the start offset for the next page, which setTopicList and add_topic
     * both advance past the loaded topics.
     */
    TopicList topicList;
    /**
     * Stores the given list, moves its start past its own topics (start 0 with 15 topics gives 15)
     * and rebuilds mapTopic from their tids. Expects a non-null list with non-null topics.
     */
    public void setTopicList(TopicList topicList) {
        this.topicList = topicList;

        this.topicList.total = topicList.total;
        this.topicList.start = topicList.start+ topicList.topics.size();

        this.mapTopic.clear();
        int len = topicList.topics.size();
        for (int i = 0; i < len; i++) {
            TopicBrief topic = topicList.topics.get(i);
            this.mapTopic.put(topic.tid, true);
        }
    }

    public TopicList getTopicList() {
        return this.topicList;
    }

    /**
     * Set of tids for the topics currently held, used by add_topic to skip duplicates. Values put
     * here are true, so only the presence of a key is checked.
     */
    HashMap<Integer, Boolean> mapTopic = new HashMap<>();

    /**
     * Appends a later page. It is ignored when no list is set yet or when its start is below the
     * stored start. With stored start 20, a page starting at 0 is dropped, while one starting at
     * 20 with 10 topics is accepted and moves start to 30. Topics whose tid is already known are
     * skipped, but total and start still follow the page.
     */
    public void add_topic(TopicList topics) {
         if (this.topicList == null) {
             return;
         }

         if (topics.start < this.topicList.start) {
             return;
         }

         this.topicList.total = topics.total;
         this.topicList.start = topics.start+topics.topics.size();

         int len = topics.topics.size();
         for (int i = 0; i< len; i++) {
             TopicBrief topic = topics.topics.get(i);
             Object o = mapTopic.get(topic.tid);
             if (o == null) {
                 topicList.topics.add(topic);
                 mapTopic.put(topic.tid, true);
             }
         }
    }

    /**
     * Opens the topic screen with the whole brief parcelled under the key topic.
     */
    void openTopic(int index) {
        TopicBrief topic = getTopicBrief(index);
        if (topic == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putParcelable("topic", topic);
        FlowerApp.startActivity(FlowerApp.getTopAcivity(), TopicActivity.class, bundle);
    }

    /**
     * Does nothing when the topic has no author; otherwise opens the author's home page by uid.
     */
    void openHomePage(View v, int index) {
        TopicBrief topic = getTopicBrief(index);

        if (topic == null || topic.author == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("uid", topic.author.uid);
        FlowerApp.startActivity(FlowerApp.getTopAcivity(), HomePageActivity.class, bundle);
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View v;
        switch (viewType) {
            case GroupTopicTotalViewHolder.enum_viewholder_topic:
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.group_topic_brief_item, viewGroup, false);
                return new GroupTopicTotalViewHolder.TopicViewHolder(v);
            case GroupTopicTotalViewHolder.enum_viewholder_topic_image:
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.group_topic_brief_image_item, viewGroup, false);
                return new GroupTopicTotalViewHolder.TopicImageViewHolder(v);
        }
        return null;
    }

    /**
     * A null or empty picture list gives the text-only type; any picture selects the image row.
     */
    @Override
    public int getItemViewType(int position) {
        if (topicList.topics.get(position).pic == null) {
            return GroupTopicTotalViewHolder.enum_viewholder_topic;
        } else {
            if (topicList.topics.get(position).pic.isEmpty()) {
                return GroupTopicTotalViewHolder.enum_viewholder_topic;
            } else {
                return GroupTopicTotalViewHolder.enum_viewholder_topic_image;
            }
        }
    }

    /**
     * Zero when no list is set or its topics are null, so the adapter shows nothing until
     * setTopicList runs.
     */
    public int getTopicsCount() {
        if (topicList == null) {
            return 0;
        }

        int size = 0;
        if (this.topicList.topics != null) {
            size += topicList.topics.size();
        }
        return  size;
    }

    @Override
    public int getItemCount() {
        return getTopicsCount();
    }

    /**
     * Position maps directly to the list index.
     */
    public TopicBrief getTopicBrief(int pos) {
        int index = pos;
        TopicBrief topic = topicList.topics.get(index);
        return topic;
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, final int open_pos) {
        int view_type = getItemViewType(open_pos);

        switch (view_type) {
            case GroupTopicTotalViewHolder.enum_viewholder_topic:
                GroupTopicTotalViewHolder.TopicViewHolder topicViewHolder =(GroupTopicTotalViewHolder.TopicViewHolder)holder;
                topicViewHolder.refresh(getTopicBrief(open_pos));
                // The handlers capture the position at bind time and look the topic up again when
                // clicked.
                topicViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openTopic(open_pos);
                    }
                });
                topicViewHolder.head.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openHomePage(view, open_pos);
                    }
                });
                break;
            case GroupTopicTotalViewHolder.enum_viewholder_topic_image:
                GroupTopicTotalViewHolder.TopicImageViewHolder topic_image_holder =(GroupTopicTotalViewHolder.TopicImageViewHolder)holder;
                topic_image_holder.refresh(getTopicBrief(open_pos));
                topic_image_holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openTopic(open_pos);
                    }
                });
                topic_image_holder.head.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openHomePage(view, open_pos);
                    }
                });
                break;
        }
    }
}
