/*
 * Animator listener that passes each animated float into the interpolation of the bottom sheet
 * behaviour's MaterialShapeDrawable. That drawable is read by reflection from a private field on
 * every update, and the update is skipped while the field holds null.
 */
package bottomsheet;

import android.animation.ValueAnimator;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import com.google.android.material.shape.MaterialShapeDrawable;

import java.lang.reflect.Field;

public final class BottomSheetSlideListener implements ValueAnimator.AnimatorUpdateListener {

    public final BottomSheetBehavior sheetBehavior;

    public BottomSheetSlideListener(BottomSheetBehavior behavior) {
        this.sheetBehavior = behavior;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // The animator must produce Float values, because any other type fails this cast.
        float cornerSize = ((Float) animation.getAnimatedValue()).floatValue();
        MaterialShapeDrawable shapeDrawable = getShapeDrawable();
        if (shapeDrawable != null) {
            shapeDrawable.setInterpolation(cornerSize);
        }
    }

    /**
     * The behaviour's shape drawable, which Material keeps in a private field.
     */
    public final MaterialShapeDrawable getShapeDrawable() {
        try {
            Field field = BottomSheetBehavior.class.getDeclaredField("materialShapeDrawable");
            field.setAccessible(true);
            return (MaterialShapeDrawable) field.get(sheetBehavior);
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field surfaces as an unchecked IllegalStateException, so
            // the update throws instead of skipping.
            throw new IllegalStateException(e);
        }
    }
}
