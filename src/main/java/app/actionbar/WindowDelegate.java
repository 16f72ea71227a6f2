/*
 * Gathers public window-level references (a menu presenter, a content frame, a popup and the
 * Window) together with PanelHolder, which wraps one MenuBuilder. None of the methods reads or
 * writes these fields, so any state they carry is set and used directly through the public fields.
 */
package app.actionbar;

import android.graphics.Rect;
import android.view.Window;
import android.widget.PopupWindow;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.widget.ContentFrameLayout;
import androidx.core.view.WindowInsetsCompat;

public final class WindowDelegate {
    public static final class PanelHolder {
    	public MenuBuilder menu;
    }
    public MenuPresenter actionBarMPresenter;
	public ContentFrameLayout contentView;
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
	public final int computeFitInsets(WindowInsetsCompat insets, Rect mTempRect) {
		throw null;
	}
}
