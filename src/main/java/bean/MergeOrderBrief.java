package bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Summary of a merge order that can be carried in a Parcel. It holds ids, user display data,
 * shipping contact, status, creation time and a list of order strings. writeToParcel and the
 * private constructor exchange the fields in one fixed order through CREATOR, and num and creater
 * are not part of that exchange.
 */
public class MergeOrderBrief extends Base implements Parcelable{
    public int moid;
    public int uid;
    public String username;
    public String avatar;
    public String sign;

    public String name;
    public String city;
    public String address;
    public String phone;

    public int status;

    public int num = 0;

    public String create_time;
    public Author creater;
    /**
     * Starts as an empty list so the Parcel constructor can pass it straight to readList, which
     * appends into it.
     */
    public ArrayList<String> orders = new ArrayList<String>();

    /**
     * Reads in the same order writeToParcel writes. After a round trip num is back to its
     * initializer 0 and creater is null, because neither of them is written.
     */
    private MergeOrderBrief(Parcel source) {
        super();
        moid = source.readInt();
        uid = source.readInt();
        username = source.readString();
        avatar = source.readString();
        sign = source.readString();
        name = source.readString();
        city = source.readString();
        address = source.readString();
        phone = source.readString();
        status = source.readInt();
        create_time = source.readString();
        source.readList(orders, String.class.getClassLoader());
    }
    public static final Parcelable.Creator<MergeOrderBrief> CREATOR = new Parcelable.Creator<MergeOrderBrief>() {
        @Override
        public MergeOrderBrief createFromParcel(Parcel source) {
            return new MergeOrderBrief(source);
        }

        @Override
        public MergeOrderBrief[] newArray(int size) {
            return new MergeOrderBrief[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(moid);
        dest.writeInt(uid);
        dest.writeString(username);
        dest.writeString(avatar);
        dest.writeString(sign);
        dest.writeString(name);
        dest.writeString(city);
        dest.writeString(address);
        dest.writeString(phone);
        dest.writeInt(status);
        dest.writeString(create_time);
        dest.writeList(orders);
    }
}
