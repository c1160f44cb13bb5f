/*
 * Plain data holder for one delivery address that Android can pass between components as a
 * Parcelable. writeToParcel writes the int id and then five strings. The private Parcel
 * constructor, reached through CREATOR, reads them back in that same order, so a new field must go
 * at the same position in both.
 */
package bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One delivery address. area is the picked region text, address the street part. writeToParcel
 * and the private constructor keep the same order.
 */
public class Address implements Parcelable {
    public int id;
    public String name;
    public String phone;
    public String city;
    public String area;
    public String address;

    public Address() {
    }

    /**
     * Reads must match writeToParcel field for field; one out of place shifts every later value.
     */
    private Address(Parcel source) {
        id = source.readInt();
        name = source.readString();
        phone = source.readString();
        city = source.readString();
        area = source.readString();
        address = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(phone);
        dest.writeString(city);
        dest.writeString(area);
        dest.writeString(address);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Address> CREATOR = new Creator<Address>() {
        public Address createFromParcel(Parcel source) {
            return new Address(source);
        }

        public Address[] newArray(int size) {
            return new Address[size];
        }
    };
}
