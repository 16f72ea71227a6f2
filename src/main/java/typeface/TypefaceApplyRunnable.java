package typeface;

import android.graphics.Typeface;

import r.d_2;

/**
 * Hands the typeface to the target's callback, dropping it when none is set. target must be a
 * y.d_2.a_2.
 */
public final class TypefaceApplyRunnable implements Runnable {

    //*** instance variables ***
    public final d_2                                target;
    public final Typeface                           typeface;

    //*** constructor ***
    public TypefaceApplyRunnable(d_2 result,Typeface i_typeface){
        target              =result;
        typeface            =i_typeface;
    }

    //*** instance methods ***

    @Override
    public final void run() {
        x.g.a_2 callback=((y.d_2.a_2)target).b0;
        if(callback!=null){
            callback.e(typeface);
        }
    }
}
