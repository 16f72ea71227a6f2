/*
 * Accessibility command that moves a bottom sheet behaviour to the fixed state given at
 * construction. perform ignores the view and the arguments, and it always reports the action as
 * handled.
 */
package bottomsheet;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import androidx.core.view.accessibility.AccessibilityViewCommand;

public final class SheetStateClickListener implements AccessibilityViewCommand {

    public final BottomSheetBehavior sheetBehavior;
    public final int state;

    public SheetStateClickListener(BottomSheetBehavior sheetBehavior, int state) {
        this.sheetBehavior = sheetBehavior;
        this.state = state;
    }

    @Override
    public final boolean perform(View view, CommandArguments arguments) {
        this.sheetBehavior.setState(state);
        return true;
    }
}
