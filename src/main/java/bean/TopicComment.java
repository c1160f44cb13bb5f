/*
 * Comment on a topic that can travel in a Parcel: its author, the topic's author, ids, text,
 * creation time and a nested TopicReplyList. writeToParcel emits the ids, content, create_time,
 * title, a reply block and the two authors in that order. The private constructor consumes them in
 * the same order for CREATOR.
 */
package bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class TopicComment extends Base implements Parcelable{
    public Author author;
    public Author topic_author;
    public int cid;
    public int tid;
    public int gid;
    public String title;
    public String content;
    public String create_time = "";
    public TopicReplyList reply;

    public TopicComment() {
    }


    /**
     * Reads mirror the write order. The nested reply list is rebuilt by hand from its total, size,
     * start and entries rather than parcelled as one object.
     */
    private TopicComment(Parcel source) {
        cid = source.readInt();
        tid = source.readInt();
        gid = source.readInt();
        content = source.readString();
        create_time = source.readString();
        title = source.readString();
        //reply
        int total = source.readInt();
        // Size, start and the entries are read only when total is positive. A zero leaves reply
        // null and moves straight on to the two authors.
        if (total > 0) {
            reply = new TopicReplyList();
            reply.total = total;
            int size = source.readInt();
            reply.start = source.readInt();
            reply.replys = new ArrayList<TopicReply>();
            for (int i = 0; i < size; i++) {
                TopicReply topicReply = source.readParcelable(TopicReply.class.getClassLoader());
                reply.replys.add(topicReply);
            }
        }
        author = source.readParcelable(Author.class.getClassLoader());
        topic_author = source.readParcelable(Author.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(cid);
        dest.writeInt(tid);
        dest.writeInt(gid);
        dest.writeString(content);

        // A null create_time is written as a fixed placeholder string and a null title as "", so
        // both arrive non-null after a round trip.
        if (create_time == null) {
            dest.writeString("ganggang");
        } else {
            dest.writeString(create_time);
        }
        if (title == null) {
            dest.writeString("");
        } else {
            dest.writeString(title);
        }
        // A reply object whose replys list is empty is written the same as no reply, as a single
        // 0, so it comes back as null. For example, total 7 with two loaded replies and start 0
        // writes 7, 2, 0 and then the two replies.
        if (reply != null && reply.replys.size() > 0) {
            dest.writeInt(reply.total);
            dest.writeInt(reply.replys.size());
            dest.writeInt(reply.start);
            for (int i = 0; i < reply.replys.size(); i++) {
                dest.writeParcelable(reply.replys.get(i), Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            }
        } else {
            dest.writeInt(0);
        }
        dest.writeParcelable(author, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeParcelable(topic_author, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
    }

    public static final Creator<TopicComment> CREATOR = new Creator<TopicComment>() {
        @Override
        public TopicComment createFromParcel(Parcel source) {
            return new TopicComment(source);
        }

        @Override
        public TopicComment[] newArray(int size) {
            return new TopicComment[size];
        }
    };
}
