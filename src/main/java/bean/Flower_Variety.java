/*
 * Parcelable grouping of a variety name with its list of Flower_Color entries. The list is sent as
 * a count followed by each entry through writeParcelable and is read back in the same order by the
 * private constructor. isRealValues accepts only a non-empty variety other than "values".
 */
package bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Flower_Variety implements Parcelable{
    //品种名
    public String variety;
    public ArrayList<Flower_Color> array_color;


    private Flower_Variety(Parcel source) {
        variety = source.readString();
        int length = source.readInt();
        // With a count of zero array_color stays null, so an empty list written by writeToParcel
        // is rebuilt as null.
        if(length > 0) {
            array_color = new ArrayList<Flower_Color>();
            for(int i =0; i<length; i++) {
                Flower_Color color = source.readParcelable(Flower_Color.class.getClassLoader());
                array_color.add(color);
            }
        }
    }
    public static final Creator<Flower_Variety> CREATOR = new Creator<Flower_Variety>() {
        @Override
        public Flower_Variety createFromParcel(Parcel source) {
            return new Flower_Variety(source);
        }

        @Override
        public Flower_Variety[] newArray(int size) {
            return new Flower_Variety[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(variety);
        // A null list writes count 0 and returns, which matches the reader skipping the loop for
        // that count.
        if(array_color != null) {
            dest.writeInt(array_color.size());
        }else {
            dest.writeInt(0);
            return;
        }
        for(int i=0; i<array_color.size();i++ ){
            dest.writeParcelable(array_color.get(i),Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
    }

    public boolean isRealValues() {
        if(variety != null && !variety.isEmpty()  && !variety.equals("values")) {
            return true;
        }
        return false;
    }
}
