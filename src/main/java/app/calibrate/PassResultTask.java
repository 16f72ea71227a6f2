/*
 * Shows a passing check on the thread of the fragment's refreshHandler. The label reads "PASS√" in
 * the pass color, and the NG panel is set to GONE so only the label shows.
 */
package app.calibrate;

import android.view.View;

import com.melveren.jrttouchtest.R;

public final class PassResultTask implements Runnable{

    public final SignalCheckFragment fragment;
    public PassResultTask(SignalCheckFragment fragment){
        this.fragment = fragment;
    }
    @Override
    public void run() {
        this.fragment.checkResultText.setVisibility(View.VISIBLE);
        this.fragment.checkResultText.setText("PASS√");
        this.fragment.checkResultText.setTextColor(this.fragment.getResources().getColor(R.color.page_signal_check_result_pass_color));
        this.fragment.checkResultNg.setVisibility(View.GONE);
    }
}
