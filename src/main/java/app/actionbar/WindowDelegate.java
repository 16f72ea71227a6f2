package app.actionbar;

import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.PopupWindow;

import androidx.appcompat.widget.v_2;

import compat.InsetsWrapper;

/**
 * Fields are public and assigned from outside; every method shown throws, so no caller may rely on
 * a result.
 */
public final class WindowDelegate extends WindowDelegateBase implements androidx.appcompat.view.menu.d_2.a_2, LayoutInflater.Factory2 {
    public static final class PanelHolder {
    	public androidx.appcompat.view.menu.d_2 menu;
    }
    public ActionBarPresenter actionBarMPresenter;
	public v_2 contentView;
	public PopupWindow popupWindow;
	public Window window;

    // Always throws a NullPointerException.
    public final PanelHolder createPanel(int feature) {
        throw null;
    }

    // Always throws a NullPointerException.
    public final void dismissPopups() {
    	throw null;
    }

	// Always throws a NullPointerException.
	public final int computeFitInsets(InsetsWrapper insets, Rect mTempRect) {
		throw null;
	}
}
