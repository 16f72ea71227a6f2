package bottomsheet;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import g0.d_2;

/**
 * Moves the sheet to the state fixed at construction and always reports the action as handled.
 */
public final class SheetStateClickListener implements d_2 {

    public final BottomSheetBehavior sheetBehavior;
    public final int state;

    public SheetStateClickListener(BottomSheetBehavior sheetBehavior, int state) {
        this.sheetBehavior = sheetBehavior;
        this.state = state;
    }

    @Override
    public final boolean a(View view) {
        this.sheetBehavior.A(state);
        return true;
    }
}
