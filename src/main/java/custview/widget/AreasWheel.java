/*
 * Two side-by-side NumberPickers for choosing a province and then one of its cities. The area
 * table is parsed once from the areas.json asset into a static array shared by every instance.
 * Changing the province refills the city wheel. getProvince and getCity read names from the table
 * by the wheels' current values.
 */
package custview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * A province wheel and a city wheel over assets/areas.json: [[province, city, ...], ...].
 */
public class AreasWheel extends LinearLayout {
    /**
     * In row i, index 0 holds the province and indices 1 onward hold its cities.
     */
    private static String[][] areas;
    private final NumberPicker province;
    private final NumberPicker city;

    public AreasWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        load(context);
        province = picker(context);
        city = picker(context);
        String[] names = new String[areas.length];
        for (int i = 0; i < areas.length; i++) names[i] = areas[i][0];
        // Values run from 0 to count-1, one per province.
        province.setMaxValue(names.length - 1);
        province.setDisplayedValues(names);
        province.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                showCities();
            }
        });
        showCities();
    }

    private NumberPicker picker(Context context) {
        NumberPicker p = new NumberPicker(context);
        // Keeps the picker's text field from taking focus, so it cannot be edited by keyboard.
        p.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        p.setWrapSelectorWheel(false);
        addView(p, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return p;
    }

    private void showCities() {
        String[] row = areas[province.getValue()];
        String[] names = new String[row.length - 1];
        System.arraycopy(row, 1, names, 0, names.length);
        // Drops the previous province's labels before resizing, so the label array never disagrees
        // with the value range.
        city.setDisplayedValues(null);
        // Each province change starts at its first city.
        city.setValue(0);
        city.setMaxValue(names.length - 1);
        city.setDisplayedValues(names);
    }

    public String getProvince() {
        return areas[province.getValue()][0];
    }

    public String getCity() {
        // +1 skips the province name at index 0; city value 2 returns row[3].
        return areas[province.getValue()][city.getValue() + 1];
    }

    /**
     * synchronized, so concurrent first uses parse the file only once.
     */
    private static synchronized void load(Context context) {
        if (areas != null) return;
        try {
            InputStream in = context.getAssets().open("areas.json");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            in.close();
            // Any read or JSON error is rethrown unchecked, so no wheel can be built without a
            // readable file.
            JSONArray all = new JSONArray(out.toString("UTF-8"));
            String[][] list = new String[all.length()][];
            for (int i = 0; i < list.length; i++) {
                JSONArray row = all.getJSONArray(i);
                list[i] = new String[row.length()];
                for (int j = 0; j < row.length(); j++) list[i][j] = row.getString(j);
            }
            areas = list;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
