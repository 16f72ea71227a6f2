/*
 * Declares an abstract base whose nested layout params pair margins with an int gravity, taken
 * from the ActionBarLayout styleable, from a default, or from another params object, plus a
 * deprecated dismissal callback.
 */
package app.actionbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;

public abstract class ActionBarBase {
	public static class GravityLayoutParams extends ViewGroup.MarginLayoutParams {
        public int gravity = 8388627;

        public GravityLayoutParams(Context ctx, AttributeSet set) {
            super(ctx, set);
            TypedArray ta = ctx.obtainStyledAttributes(set, androidx.appcompat.R.styleable.ActionBarLayout);
            // Index 0 of the styleable array is read with default 0, so a missing attribute yields
            // 0 rather than the field's initial value.
            gravity = ta.getInt(0, 0);
            ta.recycle();
        }

        public GravityLayoutParams() {
            super(WRAP_CONTENT, WRAP_CONTENT);
            gravity = 8388627;
        }

        public GravityLayoutParams(GravityLayoutParams src) {
            super(src);
            gravity = 0;
            gravity = src.gravity;
        }

        public GravityLayoutParams(ViewGroup.LayoutParams src) {
            super(src);
            // A plain LayoutParams source carries no gravity, so gravity is reset to 0.
            gravity = 0;
        }
    }
	@Deprecated
	public static abstract class Callback {
		public abstract void onDismiss();
	}
}
