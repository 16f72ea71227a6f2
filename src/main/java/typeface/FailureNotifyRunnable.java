package typeface;

import androidx.core.graphics.TypefaceCompat;
import androidx.core.provider.FontsContractCompat.FontRequestCallback;

/**
 * Passes errorCode to the target's callback, dropping it when none is set. target must be a
 * TypefaceCompat.ResourcesCallbackAdapter.
 */
public final class FailureNotifyRunnable implements Runnable {

    //*** instance variables ***
    public final FontRequestCallback                                target;
    public final int                                errorCode;
    //*** constructor ***
    public FailureNotifyRunnable(FontRequestCallback fontRequestCallback, int error){
        target              =fontRequestCallback;
        errorCode           =error;
    }
    //*** instance methods ***

    @Override
    public final void run() {
        ((TypefaceCompat.ResourcesCallbackAdapter)target).onTypefaceRequestFailed(errorCode);
    }
}
