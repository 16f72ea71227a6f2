package fragment;

import androidx.fragment.app.m_2;

/**
 * Adds nothing to its superclass; fragments can share it as a common base type.
 */
public class BaseFragment extends m_2 {
}
