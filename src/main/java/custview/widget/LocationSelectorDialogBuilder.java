/*
 * Untitled dialog holding an AreasWheel above cancel and confirm buttons. Instances come from
 * getInstance, and the caller sets the save listener. Confirming reads the province and city from
 * the wheel, passes them to the listener both joined by a space and separately, then dismisses.
 * Cancel only dismisses.
 */
package custview.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Dialog with an AreasWheel; "确定" calls onSaveLocation("province city", province, city) and closes.
 */
public class LocationSelectorDialogBuilder extends Dialog {
    public interface OnSaveLocationLister {
        void onSaveLocation(String area, String province, String city);
    }

    private final AreasWheel areasWheel;
    private OnSaveLocationLister lister;

    private LocationSelectorDialogBuilder(Context context) {
        super(context);
        // Must come before setContentView, because Dialog requires window features to be requested
        // before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // Built in code, so no attribute set is passed.
        areasWheel = new AreasWheel(context, null);
        root.addView(areasWheel);
        LinearLayout buttons = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setText("取消");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Button ok = new Button(context);
        ok.setText("确定");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String province = areasWheel.getProvince();
                String city = areasWheel.getCity();
                // Needs the listener to be set before confirm is pressed. Province "A" and city
                // "B" arrive as "A B", "A", "B".
                lister.onSaveLocation(province + " " + city, province, city);
                dismiss();
            }
        });
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(buttons);
        setContentView(root);
    }

    public static LocationSelectorDialogBuilder getInstance(Context context) {
        return new LocationSelectorDialogBuilder(context);
    }

    public void setOnSaveLocationLister(OnSaveLocationLister lister) {
        this.lister = lister;
    }

    /**
     * Gives callers direct access to the wheel, for example to read the current choice.
     */
    public AreasWheel getAreasWheel() {
        return areasWheel;
    }
}
