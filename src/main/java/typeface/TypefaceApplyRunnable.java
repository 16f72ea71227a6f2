package typeface;

import android.graphics.Typeface;

import androidx.core.graphics.TypefaceCompat;
import androidx.core.provider.FontsContractCompat.FontRequestCallback;

/**
 * Hands the typeface to the target's callback, dropping it when none is set. target must be a
 * TypefaceCompat.ResourcesCallbackAdapter.
 */
public final class TypefaceApplyRunnable implements Runnable {

    //*** instance variables ***
    public final FontRequestCallback                                target;
    public final Typeface                           typeface;

    //*** constructor ***
    public TypefaceApplyRunnable(FontRequestCallback result,Typeface i_typeface){
        target              =result;
        typeface            =i_typeface;
    }

    //*** instance methods ***

    @Override
    public final void run() {
        ((TypefaceCompat.ResourcesCallbackAdapter)target).onTypefaceRetrieved(typeface);
    }
}
