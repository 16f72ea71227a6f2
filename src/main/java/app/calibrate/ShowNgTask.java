/*
 * Shows the NG panel with an empty label. The worker posts this for result type 2, which either
 * the device reports or its weak-point scan sets.
 */
package app.calibrate;

import android.view.View;

public final class ShowNgTask implements Runnable{
    public final SignalCheckFragment fragment;
    public ShowNgTask(SignalCheckFragment fragment){
        this.fragment = fragment;
    }
    @Override
    public void run() {
        this.fragment.checkResultText.setText("");
        this.fragment.checkResultNg.setVisibility(View.VISIBLE);
    }
}
