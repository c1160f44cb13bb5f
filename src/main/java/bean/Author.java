/*
 * Parcelable holder for an author's uid, name and avatar string, so it can travel in Intents or
 * Bundles. CREATOR rebuilds it through the private constructor, which reads the int and the two
 * strings in the order writeToParcel writes them.
 */
package bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A topic, comment or reply author. writeToParcel and the private constructor keep the same order.
 */
public class Author implements Parcelable {
    public int uid;
    public String name;
    public String avatar;

    public Author() {
    }

    private Author(Parcel source) {
        uid = source.readInt();
        name = source.readString();
        avatar = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(uid);
        dest.writeString(name);
        dest.writeString(avatar);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Author> CREATOR = new Creator<Author>() {
        public Author createFromParcel(Parcel source) {
            return new Author(source);
        }

        public Author[] newArray(int size) {
            return new Author[size];
        }
    };
}
