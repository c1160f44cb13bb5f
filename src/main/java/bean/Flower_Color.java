/*
 * Parcelable color entry that holds a color string and an optional list of Flower_Status items, so
 * it can be passed through Intents and Bundles. writeToParcel writes the color, then a count, then
 * each status item. The private constructor used by CREATOR reads the same fields back in the same
 * order, and the two must stay in step. isRealValues reports whether the color is set and is not
 * the placeholder "values".
 */
package bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Flower_Color implements Parcelable {
    public String color;

    public ArrayList <Flower_Status> array_status;

    private Flower_Color(Parcel in) {
        this.color = in.readString();

        // A count of 0 stands for both a null list and an empty one, so after the round trip
        // array_status is null in either case.
        int count = in.readInt();

        if (count > 0) {
            this.array_status = new ArrayList <Flower_Status>();

            Flower_Status item = null;
            for (int i = 0; i < count; i++) {
                item = in.readParcelable(Flower_Status.class.getClassLoader());
                array_status.add(item);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(color);

        if (array_status != null) {
            dest.writeInt(array_status.size());
        } else {
            dest.writeInt(0);
        }

        Flower_Status item = null;
        for (int i = 0; array_status != null && i < array_status.size(); i++) {
            item = array_status.get(i);

            // writeParcelable also writes each item's class name, so readParcelable can rebuild it
            // with Flower_Status's class loader.
            dest.writeParcelable(item, PARCELABLE_WRITE_RETURN_VALUE);
        }

    }

    public static final Creator <Flower_Color> CREATOR = new Creator <Flower_Color>() {
        @Override
        public Flower_Color createFromParcel(Parcel in) {
            return new Flower_Color(in);
        }

        @Override
        public Flower_Color[] newArray(int size) {
            return new Flower_Color[size];
        }
    };

    /**
     * Example: null, "" and "values" give false; "red" gives true.
     */
    public boolean isRealValues() {
        if (color == null || color.isEmpty() || color.equals("values"))
            return false;

        return true;
    }
}
