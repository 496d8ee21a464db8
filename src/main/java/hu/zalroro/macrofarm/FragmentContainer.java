package hu.zalroro.macrofarm;

import android.net.Uri;
import android.support.v4.app.Fragment;

/**
 * Only its listener interface is used: MainActivity implements it.
 */
public class FragmentContainer extends Fragment {

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
