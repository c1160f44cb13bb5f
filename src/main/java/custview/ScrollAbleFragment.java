package custview;

import android.support.v4.app.Fragment;

/**
 * A page of ScrollableLayout: gives the view whose top decides when the header may scroll back.
 */
public abstract class ScrollAbleFragment extends Fragment implements ScrollableHelper.ScrollableContainer {
}
