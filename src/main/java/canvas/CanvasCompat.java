/*
 * Saves an alpha layer on a canvas and returns its save count. Above API 21 it uses the flagless
 * overload, and otherwise it passes Canvas.ALL_SAVE_FLAG.
 */
package canvas;

import android.graphics.Canvas;
import android.os.Build;

public final class CanvasCompat {

    public static int saveLayerAlphaCompat(Canvas canvas,float left,float top,float right,float bottom,int alpha){
        if(Build.VERSION.SDK_INT> Build.VERSION_CODES.LOLLIPOP) return canvas.saveLayerAlpha(left,top,right,bottom,alpha);
        return canvas.saveLayerAlpha(left,top,right,bottom,alpha,Canvas.ALL_SAVE_FLAG);
    }
}
