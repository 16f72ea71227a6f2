/*
 * Unit checks of small helper classes around the Material and AndroidX libraries. They run under
 * Robolectric with native graphics and a Material Components light theme. Each test builds one
 * helper directly: layout params from XML attributes or from other params, the button helper's
 * ripple and padding, the bottom sheet slide and state listeners, the font callback runnables, and
 * the canvas layer save.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.TypefaceCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.shape.ShapeAppearanceModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.actionbar.ActionBarBase;
import bottomsheet.BottomSheetSlideListener;
import bottomsheet.SheetStateClickListener;
import button.MaterialButtonHelper;
import canvas.CanvasCompat;
import typeface.FailureNotifyRunnable;
import typeface.TypefaceApplyRunnable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryHelpersTest {

    /**
     * MaterialButton and the Material attributes need a Material Components theme, which the bare
     * application context does not carry.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            com.google.android.material.R.style.Theme_MaterialComponents_Light);

    @Test
    public void gravityLayoutParamsReadLayoutGravity() {
        ActionBarBase.GravityLayoutParams fromXml = new ActionBarBase.GravityLayoutParams(context,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.layout_width, "wrap_content")
                        .addAttribute(android.R.attr.layout_height, "wrap_content")
                        .addAttribute(android.R.attr.layout_gravity, "center").build());
        // The layout_gravity value "center" parses to Gravity.CENTER.
        assertEquals(Gravity.CENTER, fromXml.gravity);
        ActionBarBase.GravityLayoutParams fromOther = new ActionBarBase.GravityLayoutParams(new ViewGroup.LayoutParams(10, 20));
        // Copied from plain params, gravity stays 0, meaning none, while width 10 and height 20
        // are kept.
        assertEquals(0, fromOther.gravity);
        assertEquals(20, fromOther.height);
    }

    @Test
    public void materialButtonHelperBuildsAndUpdatesItsLayers() {
        MaterialButton button = new MaterialButton(context);
        MaterialButtonHelper helper = new MaterialButtonHelper(button, ShapeAppearanceModel.builder().build());
        // No shape drawable exists until the background is first built.
        assertNull(helper.getShapeDrawable(false));
        helper.rippleColor = ColorStateList.valueOf(Color.RED);
        // With a ripple colour set, the rebuilt background is a RippleDrawable around the shape
        // layers.
        helper.updateInternalBackground();
        assertTrue(button.getBackground() instanceof RippleDrawable);
        assertNotNull(helper.getShapeDrawable(false));
        // Each flag value gives its own drawable instance.
        assertNotSame(helper.getShapeDrawable(false), helper.getShapeDrawable(true));
        // The ripple's mask layer.
        assertSame(((RippleDrawable) button.getBackground()).getDrawable(1), helper.getRippleShapeDrawable());

        helper.initialized = true;
        helper.insetTop = 6;
        button.setPaddingRelative(0, 20, 0, 20);
        // Top padding becomes 20 - 6 + 10 = 24, the old inset swapped for the new one. The bottom
        // inset is 0 before and after, so the bottom padding keeps 20.
        helper.updatePadding(10, 0);
        assertEquals(24, button.getPaddingTop());
        assertEquals(20, button.getPaddingBottom());

        ColorStateList blue = ColorStateList.valueOf(Color.BLUE);
        // The same ColorStateList instance is stored, and the background stays a ripple.
        helper.setRippleColor(blue);
        assertSame(blue, helper.rippleColor);
        assertTrue(button.getBackground() instanceof RippleDrawable);
    }

    @Test
    public void bottomSheetListenersMoveTheSheet() {
        // A shape appearance is given so that the behavior has a shape drawable for the slide
        // listener to interpolate.
        BottomSheetBehavior<?> behavior = new BottomSheetBehavior<>(context, Robolectric.buildAttributeSet()
                .addAttribute(com.google.android.material.R.attr.shapeAppearance,
                        "@style/ShapeAppearance.MaterialComponents.LargeComponent").build());
        BottomSheetSlideListener slide = new BottomSheetSlideListener(behavior);
        // Both ends are 0.25, so the animated value is 0.25 at any fraction; it becomes the
        // drawable's interpolation.
        ValueAnimator animator = ValueAnimator.ofFloat(0.25f, 0.25f);
        animator.setCurrentFraction(1f);
        slide.onAnimationUpdate(animator);
        assertEquals(0.25f, slide.getShapeDrawable().getInterpolation(), 0f);

        // Even with null arguments, perform returns true and sets the sheet to the state given to
        // its constructor.
        assertTrue(new SheetStateClickListener(behavior, BottomSheetBehavior.STATE_EXPANDED).perform(null, null));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, behavior.getState());
    }

    @Test
    public void fontRunnablesDeliverToTheCallbackOrDrop() {
        Object[] delivered = new Object[2];
        ResourcesCompat.FontCallback callback = new ResourcesCompat.FontCallback() {
            @Override
            public void onFontRetrieved(Typeface typeface) {
                delivered[0] = typeface;
            }

            @Override
            public void onFontRetrievalFailed(int reason) {
                delivered[1] = reason;
            }
        };
        // The apply runnable hands the typeface to onFontRetrieved; the failure runnable passes
        // its reason code, 3, to onFontRetrievalFailed.
        new TypefaceApplyRunnable(new TypefaceCompat.ResourcesCallbackAdapter(callback), Typeface.MONOSPACE).run();
        new FailureNotifyRunnable(new TypefaceCompat.ResourcesCallbackAdapter(callback), 3).run();
        assertSame(Typeface.MONOSPACE, delivered[0]);
        assertEquals(3, delivered[1]);
        // With a null callback in the adapter, both runnables must run without throwing; the test
        // has no assertion for this part beyond that.
        new TypefaceApplyRunnable(new TypefaceCompat.ResourcesCallbackAdapter(null), Typeface.MONOSPACE).run();
        new FailureNotifyRunnable(new TypefaceCompat.ResourcesCallbackAdapter(null), 3).run();
    }

    @Test
    public void canvasCompatSavesALayer() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        int before = canvas.getSaveCount();
        // saveLayerAlphaCompat returns the save count from before the layer, and the canvas count
        // then rises by one.
        assertEquals(before, CanvasCompat.saveLayerAlphaCompat(canvas, 0, 0, 10, 10, 128));
        assertEquals(before + 1, canvas.getSaveCount());
    }
}
