/*
 * Parcelable grouping of a status string with its list of Flower_Level entries. The list goes into
 * the parcel as a count followed by each level through writeParcelable, and the private
 * constructor reads back the same count and entries. isRealValues filters out null, empty or
 * "values" statuses.
 */
package bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Flower_Status implements Parcelable{
    public String status;
    public ArrayList<Flower_Level> array_level;

    private Flower_Status(Parcel source) {
        status = source.readString();
        int length = source.readInt();
        // A count of zero leaves array_level null, so a list that was empty before parcelling
        // arrives as null rather than empty.
        if(length > 0) {
            array_level = new ArrayList<Flower_Level>();
            for(int i =0; i<length; i++) {
                Flower_Level level = source.readParcelable(Flower_Level.class.getClassLoader());
                array_level.add(level);
            }
        }
    }


    public static final Creator<Flower_Status> CREATOR = new Creator<Flower_Status>() {
        @Override
        public Flower_Status createFromParcel(Parcel source) {
            return new Flower_Status(source);
        }

        @Override
        public Flower_Status[] newArray(int size) {
            return new Flower_Status[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
        // A null list is written as count 0 and the method returns early, which matches the reader
        // skipping its loop when the count is not positive.
        if(array_level != null) {
            dest.writeInt(array_level.size());
        }else {
            dest.writeInt(0);
            return;
        }
        for(int i=0; i<array_level.size();i++ ){
            dest.writeParcelable(array_level.get(i),Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
    }
    public boolean isRealValues() {
        if(status != null && !status.isEmpty() && !status.equals("values")) {
            return true;
        }
        return false;
    }
}
