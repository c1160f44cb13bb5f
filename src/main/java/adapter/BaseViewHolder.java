/*
 * Plain RecyclerView holder used as the group topic adapter's row type.
 */
package adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class BaseViewHolder extends RecyclerView.ViewHolder {
    public BaseViewHolder(View itemview) {
        super(itemview);
    }
}
