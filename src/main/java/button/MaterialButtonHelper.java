/*
 * Builds and updates a MaterialButton's background from the shape, tint, stroke, inset and ripple
 * values held in its fields. updateInternalBackground stacks a transparent background drawable,
 * stroked in the surface colour or transparent, under the tinted and stroked fill drawable. It
 * adds a ripple mask and records the result in layerDrawable. getShapeDrawable and
 * getRippleShapeDrawable then find those layers by fixed index, and setShapeAppearance, updateTint
 * and setRippleColor change them in place. The layer-reading methods return null until
 * updateInternalBackground has run.
 */
package button;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;

import com.google.android.material.button.MaterialButton;
import com.melveren.jrttouchtest.R;

import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.ripple.RippleDrawableCompat;
import com.google.android.material.ripple.RippleUtils;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.shape.Shapeable;

public final class MaterialButtonHelper {

    //*** constants                                                                              ***
    public static final boolean         USES_RIPPLE                 =Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP;

    //*** instance variables                                                                     ***
    public final     MaterialButton     button;

    /**
     * When true, the background layer's stroke uses the theme's colorSurface instead of
     * transparent.
     */
    public boolean                      useSurfaceColor                =false;
    /**
     * While false, updatePadding rebuilds the whole background so that the new insets take effect.
     */
    public boolean                      initialized                    =false;
    public boolean                      pendingUpdate                  =false;

    public int                          insetTop;
    public int                          insetLeft;
    public int                          insetRight;
    public int                          insetBottom;
    public ShapeAppearanceModel                          shapeAppearance;
    public int                          cornerRadius;
    public int                          strokeWidth;

    public PorterDuff.Mode              tintMode;
    public ColorStateList               backgroundTint;
    public ColorStateList               strokeColor;

    public int                          elevation;
    public ColorStateList               rippleColor;

    public       boolean                      checked;

    /**
     * On the ripple path this is the white-tinted shape mask, and otherwise it is the
     * RippleDrawableCompat top layer.
     */
    public Drawable                     maskDrawable;
    /**
     * Holds the RippleDrawable, with layer 0 the inset content and layer 1 the mask, on API 21 and
     * above. Otherwise it holds a LayerDrawable of background, fill and mask, in that order.
     */
    public LayerDrawable                layerDrawable;

    //*** instance methods                                                                       ***

    //初始化按钮属性
    public MaterialButtonHelper(MaterialButton button,ShapeAppearanceModel shapeAppearanceModel){
        this.button=button;
        this.shapeAppearance=shapeAppearanceModel;
    }

    /**
     * The model is always stored for later rebuilds, and it is pushed into whichever built layers
     * exist.
     */
    public final void setShapeAppearance(ShapeAppearanceModel shapeAppearanceModel){
        shapeAppearance=shapeAppearanceModel;
        if(getShapeDrawable(false)!=null){
            getShapeDrawable(false).setShapeAppearanceModel(shapeAppearanceModel);
        }
        if(getShapeDrawable(true)!=null){
            getShapeDrawable(true).setShapeAppearanceModel(shapeAppearanceModel);
        }
        if(getRippleShapeDrawable()!=null){
            getRippleShapeDrawable().setShapeAppearanceModel(shapeAppearanceModel);
        }
    }

    public final void updatePadding(int top,int bottom){
        // padding is read before the background is rebuilt
        int paddingStart        =button.getPaddingStart();
        int paddingTop          =button.getPaddingTop();
        int paddingEnd          =button.getPaddingEnd();
        int paddingBottom       =button.getPaddingBottom();
        int oldTop              =insetTop;
        int oldBottom           =insetBottom;
        insetBottom=bottom;
        insetTop=top;
        // Rebuilds only while initialized is false; otherwise only the padding below changes.
        if(!initialized){
            updateInternalBackground();
        }
        // Shifts the padding by the change in inset only. With paddingTop 20, an old insetTop of 6
        // and a new top of 10, the top padding becomes 24.
        button.setPaddingRelative(paddingStart,paddingTop+ top - oldTop,paddingEnd,paddingBottom+ bottom - oldBottom);
    }

    /**
     * Reapplies the stroke to the fill drawable and, only when both layers exist, to the
     * background layer. It does nothing before the background is built.
     */
    public final void updateTint() {
        MaterialShapeDrawable shapeDrawable =getShapeDrawable(false);
        MaterialShapeDrawable backgroundDrawable =getShapeDrawable(true);
        if(shapeDrawable!=null){
            shapeDrawable.setStroke(strokeWidth,strokeColor);
            if (backgroundDrawable!=null){
                backgroundDrawable.setStroke(strokeWidth,useSurfaceColor?MaterialColors.getColor(button,R.attr.colorSurface):Color.TRANSPARENT);
            }
        }
    }

    public final void updateInternalBackground() {
        MaterialShapeDrawable materialShapeDrawable = new MaterialShapeDrawable(shapeAppearance);
        // Lets the fill drawable lighten with elevation when the theme's elevation overlay is
        // enabled.
        materialShapeDrawable.initializeElevationOverlay(button.getContext());
        DrawableCompat.setTintList(materialShapeDrawable, backgroundTint);

        if (tintMode != null) {
            DrawableCompat.setTintMode(materialShapeDrawable, tintMode);
        }
        materialShapeDrawable.setStroke(strokeWidth,strokeColor);

        // This layer is fill-free and serves only to draw the surface-coloured or transparent
        // stroke under the fill.
        MaterialShapeDrawable backgroundDrawable = new MaterialShapeDrawable(shapeAppearance);
        backgroundDrawable.setTint(Color.TRANSPARENT);
        backgroundDrawable.setStroke(strokeWidth,useSurfaceColor?MaterialColors.getColor(button,R.attr.colorSurface):Color.TRANSPARENT);
        Drawable drawable = null;

        // The mask is opaque white so that the ripple is clipped to the button's shape, while the
        // content layers are inset by the four inset fields.
        if (USES_RIPPLE) {
            maskDrawable = new MaterialShapeDrawable(shapeAppearance);
            DrawableCompat.setTint(maskDrawable, Color.WHITE);
            RippleDrawable rippleDrawable = new RippleDrawable(RippleUtils.sanitizeRippleDrawableColor(rippleColor),
                    new InsetDrawable(
                            new LayerDrawable(new Drawable[] {backgroundDrawable,materialShapeDrawable}),
                            insetLeft,
                            insetTop,
                            insetRight,
                            insetBottom
                    ),
                    maskDrawable
            );
            drawable = rippleDrawable;
            layerDrawable = rippleDrawable;
        } else {
            // Below API 21 the ripple is a tinted shape drawn as the top layer, and the whole
            // stack is inset.
            maskDrawable = new RippleDrawableCompat(shapeAppearance);
            DrawableCompat.setTintList(maskDrawable, RippleUtils.sanitizeRippleDrawableColor(rippleColor));
            layerDrawable = new LayerDrawable(new Drawable[] {
                    backgroundDrawable,
                    materialShapeDrawable,
                    maskDrawable
            });
            drawable =new InsetDrawable(
                    layerDrawable,
                    insetLeft,
                    insetTop,
                    insetRight,
                    insetBottom
            );
        }
        button.setBackground(drawable);
        // Elevation is applied after layerDrawable is assigned, since getShapeDrawable finds the
        // fill through it.
        MaterialShapeDrawable shapeDrawable = getShapeDrawable(false);
        if(shapeDrawable!=null){
            shapeDrawable.setElevation(elevation);
        }
    }

    /**
     * background true gives index 0 and false gives index 1. On the ripple path these indices are
     * looked up inside the LayerDrawable wrapped by the InsetDrawable at layer 0.
     */
    public final MaterialShapeDrawable getShapeDrawable(boolean background) {
        if(layerDrawable==null||layerDrawable.getNumberOfLayers()<=0) return null;
        return !USES_RIPPLE ? (MaterialShapeDrawable) layerDrawable.getDrawable(background?0:1) : (MaterialShapeDrawable) ((LayerDrawable) ((InsetDrawable) layerDrawable.getDrawable(0)).getDrawable()).getDrawable(background ?0:1);
    }

    /**
     * Three layers means the non-ripple stack, with the mask at index 2. Two layers means the
     * RippleDrawable, with its mask at index 1.
     */
    public final Shapeable getRippleShapeDrawable() {
        if(layerDrawable ==null||layerDrawable.getNumberOfLayers()<=1) return null;

        if(layerDrawable.getNumberOfLayers()>2){
            return (Shapeable) layerDrawable.getDrawable(2);
        }
        return (Shapeable) layerDrawable.getDrawable(1);
    }

    /**
     * Compares by reference, so passing the same instance again does nothing. On the ripple path
     * the background is the RippleDrawable, so its colour is updated in place.
     */
    public final void setRippleColor(ColorStateList rippleColor) {
        if (this.rippleColor != rippleColor) {
            this.rippleColor = rippleColor;
            if (USES_RIPPLE && button.getBackground() instanceof RippleDrawable) {
                ((RippleDrawable) button.getBackground()).setColor(RippleUtils.sanitizeRippleDrawableColor(rippleColor));
            } else if (!USES_RIPPLE && button.getBackground() instanceof RippleDrawableCompat) {
                ((RippleDrawableCompat) button.getBackground()).setTintList(RippleUtils.sanitizeRippleDrawableColor(rippleColor));
            }
        }
    }
}
