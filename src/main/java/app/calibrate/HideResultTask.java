/*
 * Hides the check result if it is showing: it clears and hides the label and removes the NG panel.
 * The worker posts this on every pass while checking is off, and once the label is hidden later
 * posts change nothing.
 */
package app.calibrate;

import android.view.View;

public final class HideResultTask implements Runnable{
    public final SignalCheckFragment fragment;
    public HideResultTask(SignalCheckFragment fragment){
        this.fragment = fragment;
    }
    @Override
    public void run() {
        if (this.fragment.checkResultText.getVisibility() == View.VISIBLE) {
            this.fragment.checkResultText.setText("");
            this.fragment.checkResultText.setVisibility(View.INVISIBLE);
            this.fragment.checkResultNg.setVisibility(View.GONE);
        }
    }
}
