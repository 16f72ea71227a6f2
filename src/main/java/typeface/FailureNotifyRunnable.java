package typeface;

import r.d_2;

/**
 * Passes errorCode to the target's callback, dropping it when none is set. target must be a
 * y.d_2.a_2.
 */
public final class FailureNotifyRunnable implements Runnable {

    //*** instance variables ***
    public final d_2                                target;
    public final int                                errorCode;
    //*** constructor ***
    public FailureNotifyRunnable(d_2 fontRequestCallback, int error){
        target              =fontRequestCallback;
        errorCode           =error;
    }
    //*** instance methods ***

    @Override
    public final void run() {
        x.g.a_2 callback=((y.d_2.a_2)target).b0;
        if(callback!=null){
            callback.d(errorCode);
        }
    }
}
