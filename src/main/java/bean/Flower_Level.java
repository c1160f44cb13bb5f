/*
 * Parcelable record for one level of a flower listing: id, name, image URLs, a price stored as an
 * integer scaled by 100, weight, level text, unit and minimum quantity. writeToParcel and the
 * private Parcel constructor move the fields in one fixed order, which is what lets CREATOR
 * rebuild an instance. The helpers turn the level string into labelled text and into grade checks
 * based on contains.
 */
package bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Flower_Level implements Parcelable{
    public int fid;
    public String name;
    // 直接提供图片URL
    public String avatar = "";

    // http图片列表URL
    public ArrayList<String> desc_alt;

    public int price;

    public int weight = 100;
    public String level;
    public String desc = "";
    public String unit;
    public int min_quantity = 1;

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so adding or reordering a
     * field on only one side shifts every later read. desc_alt gets a fresh list because readList
     * appends into the list it is given.
     */
    private Flower_Level(Parcel source) {
        fid = source.readInt();
        name = source.readString();
        avatar = source.readString();
        desc_alt = new ArrayList<String>();
        source.readList(desc_alt, String.class.getClassLoader());
        price = source.readInt();
        weight = source.readInt();
        level = source.readString();
        desc = source.readString();
        unit = source.readString();
        min_quantity = source.readInt();
    }


    public static final Creator<Flower_Level> CREATOR = new Creator<Flower_Level>() {
        @Override
        public Flower_Level createFromParcel(Parcel source) {
            return new Flower_Level(source);
        }

        @Override
        public Flower_Level[] newArray(int size) {
            return new Flower_Level[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(fid);
        dest.writeString(name);
        dest.writeString(avatar);
        dest.writeList(desc_alt);
        dest.writeInt(price);
        dest.writeInt(weight);
        dest.writeString(level);
        dest.writeString(desc);
        dest.writeString(unit);
        dest.writeInt(min_quantity);
    }

    /**
     * True only for a non-empty level other than the literal "values": "A" gives true, while null,
     * "" or "values" give false.
     */
    public boolean isRealValues() {
        if(level != null && !level.isEmpty() && !level.equals("values")) {
            return true;
        }
        return false;
    }

    /**
     * price holds the amount times 100, so 1250 becomes 12.5.
     */
    public double get_price() {
        return (double)price/100.0;
    }
    public double get_weight() {
        return (double)weight;
    }

    /**
     * Null yields an empty string; otherwise 级 is appended, so "A" becomes "A级".
     */
    public String getLevel() {
        if(level == null) {
            return "";
        }
        return level +"级";
    }

    /**
     * These are substring tests, so a level such as "AB" makes both isA and isB true, and null
     * makes all three false.
     */
    public boolean isA() {
        if(level == null) {
            return false;
        }
        return level.contains("A");
    }
    public boolean isB() {
        if(level == null) {
            return false;
        }
        return level.contains("B");
    }

    public boolean isC() {
        if(level == null) {
            return false;
        }
        return level.contains("C");
    }
}
