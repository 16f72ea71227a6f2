package bottomsheet;

import android.animation.ValueAnimator;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import q1.f_2;

/**
 * Feeds each animated corner size into the sheet's shape drawable; does nothing while that
 * drawable is null.
 */
public final class BottomSheetSlideListener implements ValueAnimator.AnimatorUpdateListener {

    public final BottomSheetBehavior sheetBehavior;

    public BottomSheetSlideListener(BottomSheetBehavior behavior) {
        this.sheetBehavior = behavior;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        float cornerSize = ((Float) animation.getAnimatedValue()).floatValue();
        f_2 shapeDrawable = this.sheetBehavior.i;
        if (shapeDrawable != null) {
            shapeDrawable.p(cornerSize);
        }
    }
}
