/*
 * Summary of a discussion topic that can travel in a Parcel: author, title, content, creation
 * time, pictures, comment count, flags and ids. The private constructor reads exactly the sequence
 * writeToParcel writes, from the author through discussion_id, and CREATOR builds instances from
 * that stream.
 */
package bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class TopicBrief implements Parcelable{
    public int tid;
    public int gid;

    public Author author;
    public String title;
    public String content = "";
    public String discussion_id;
    public String create_time;
    public String head_pic = "";
    public ArrayList<String> pic;

    public int comments = 0;
    public int anon;
    public int is_good;
    public int is_top;
    public int is_recommend;
    public int is_collect = 0;
    public String voice;
    public String city;

    public static final Creator<TopicBrief> CREATOR = new Creator<TopicBrief>() {
        @Override
        public TopicBrief createFromParcel(Parcel source) {
            return new TopicBrief(source);
        }

        @Override
        public TopicBrief[] newArray(int size) {
            return new TopicBrief[size];
        }
    };

    /**
     * Public no-arg constructor for building topics outside the Parcel path, needed because the
     * Parcel constructor is private.
     */
    public TopicBrief() {
    }

    /**
     * Only the written subset is restored, so is_good, is_top, is_recommend, voice and city come
     * back as 0 or null. content or head_pic can also end up null if they were null when written.
     */
    private TopicBrief(Parcel source) {
        author = source.readParcelable(Author.class.getClassLoader());
        title = source.readString();
        content = source.readString();
        create_time = source.readString();
        head_pic = source.readString();
        pic = new ArrayList<String>();
        source.readList(pic, String.class.getClassLoader());
        comments = source.readInt();
        tid = source.readInt();
        gid = source.readInt();
        anon = source.readInt();
        is_collect = source.readInt();
        discussion_id = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable also records the author's class name so that readParcelable with
        // Author's class loader can rebuild it, and a null author is carried as null.
        dest.writeParcelable(author, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(create_time);
        dest.writeString(head_pic);
        dest.writeList(pic);
        dest.writeInt(comments);
        dest.writeInt(tid);
        dest.writeInt(gid);
        dest.writeInt(anon);
        dest.writeInt(is_collect);
        dest.writeString(discussion_id);
    }
}
