package app.calibrate;

import android.view.View;

import bitstream.BlockWriter;

import com.melveren.jrttouchtest.R;

/**
 * Shows the NG panel and a failure label. blockSize 0 selects "X" and any other value "Y";
 * codeLength 0 selects "Send", otherwise "Receive". Codes are shown 1-based: prevCode=2 and
 * currentCode=6 give "X Send (3-7)", and equal codes give a single number such as "(3)".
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
        textToShow = result.blockSize == 0 ? "X" : "Y";
        if(result.codeLength == 0){
            textToShow += " Send ";
        } else{
            textToShow += " Receive ";
        }
        if (result.currentCode-result.prevCode == 0){
            textToShow += "(" + (result.prevCode+1);
        } else {
            textToShow += "(" + (result.prevCode+1) + "-" + (result.currentCode+1);
        }
        textToShow += ")";
        this.fragment.checkResultText.setText(textToShow);
        this.fragment.checkResultText.setTextColor(this.fragment.getResources().getColor(R.color.page_signal_check_result_unpass_color));
    }
}
