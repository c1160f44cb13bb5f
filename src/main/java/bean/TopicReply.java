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
	 * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
	 * and corrupts every later field.
	 */
	private TopicReply(Parcel i) {
		rid = i.readInt();
		cid = i.readInt();
		tid = i.readInt();
		gid = i.readInt();
		
		content = i.readString();
		create_time = i.readString();
		
		// Author must be Parcelable; a null author written by writeParcelable reads back as null.
		r_author = i.readParcelable(Author.class.getClassLoader());
		c_author = i.readParcelable(Author.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel o, int flags) {
		o.writeInt(rid);
		o.writeInt(cid);
		o.writeInt(tid);
		o.writeInt(gid);
		
		o.writeString(content);
		o.writeString(create_time);
		
		o.writeParcelable(r_author, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		o.writeParcelable(c_author, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
	}

	@Override
	public int describeContents() {
		// Contents hold no file descriptors.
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
