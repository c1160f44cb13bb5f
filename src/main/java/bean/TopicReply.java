/*
 * Carries one reply record, made of four ids, content, a creation time and two Author objects, and
 * lets Android pass it between components as a Parcelable. writeToParcel writes the four ints,
 * then the two strings, then the two Author parcelables, and the private constructor used by
 * CREATOR reads them back in that same order.
 */
package bean;

import android.os.Parcel;
import android.os.Parcelable;

public class TopicReply implements Parcelable {

	public int rid;
	public int cid;
	public int tid;
	public int gid;
	public String content;
	public String create_time;

	public Author r_author;
	public Author c_author;
	
    public TopicReply() {
    }
    
	/**
	 * Reads must follow writeToParcel's order exactly; swapping any two reads shifts every later
	 * value into the wrong field.
	 */
	private TopicReply(Parcel source) {
		rid = source.readInt();
		cid = source.readInt();
		tid = source.readInt();
		gid = source.readInt();
		
		content = source.readString();
		create_time = source.readString();
		
		// Author's class loader is passed so the nested parcelable can be recreated on the
		// receiving side.
		r_author = source.readParcelable(Author.class.getClassLoader());
		c_author = source.readParcelable(Author.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(rid);
		dest.writeInt(cid);
		dest.writeInt(tid);
		dest.writeInt(gid);
		
		dest.writeString(content);
		dest.writeString(create_time);
		
		dest.writeParcelable(r_author, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeParcelable(c_author, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<TopicReply> CREATOR = new Creator<TopicReply>() {
		public TopicReply[] newArray(int size) {
			return new TopicReply[size];
		}
		
		public TopicReply createFromParcel(Parcel source) {
			return new TopicReply(source);
		}
	};

}
