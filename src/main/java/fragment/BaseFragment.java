/*
 * Fragment subclass that adds no members of its own.
 */
package fragment;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
}
