/*
 * Empty fragment with no view or behaviour of its own.
 */
package fragment;

import android.app.Fragment;

public class FragmentAftermarket extends Fragment {}
