package app.calibrate;

import android.view.View;

import bitstream.BlockWriter;

import com.melveren.jrttouchtest.R;

/**
 * Shows the NG panel and a failure label. axis 0 selects "X" and any other value "Y";
 * direction 0 selects "Send", otherwise "Receive". Channels are shown 1-based: firstChannel=2 and
 * lastChannel=6 give "X Send (3-7)", and equal channels give a single number such as "(3)".
 */
public final class FailResultTask implements Runnable{

    public final SignalCheckFragment fragment;
    public final BlockWriter result;
    public FailResultTask(SignalCheckFragment fragment, BlockWriter result){
        this.fragment = fragment;
        this.result = result;
    }
    @Override
    public void run() {
        this.fragment.checkResultNg.setVisibility(View.VISIBLE);
        this.fragment.checkResultText.setVisibility(View.VISIBLE);
        String textToShow = "" ;
        textToShow = result.axis == 0 ? "X" : "Y";
        if(result.direction == 0){
            textToShow += " Send ";
        } else{
            textToShow += " Receive ";
        }
        if (result.lastChannel-result.firstChannel == 0){
            textToShow += "(" + (result.firstChannel+1);
        } else {
            textToShow += "(" + (result.firstChannel+1) + "-" + (result.lastChannel+1);
        }
        textToShow += ")";
        this.fragment.checkResultText.setText(textToShow);
        this.fragment.checkResultText.setTextColor(this.fragment.getResources().getColor(R.color.page_signal_check_result_unpass_color));
    }
}
