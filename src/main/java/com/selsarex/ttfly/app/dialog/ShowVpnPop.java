/*
 * Lets the user pick a VPN transport mode from three options in a centered popup hosted by a
 * Fragment, and reports the choice as a string to one listener. A selection can come from the
 * radio group itself or from tapping one of three row layouts. A row tap checks the matching radio
 * button, notifies the listener and dismisses. setMode preselects a button from the same strings
 * the listener receives.
 */
package com.selsarex.ttfly.app.dialog;

import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.noober.background.view.BLRadioButton;
import com.noober.background.view.BLRadioGroup;
import com.selsarex.ttfly.R;

import razerdp.basepopup.BasePopupWindow;

public class ShowVpnPop extends BasePopupWindow implements View.OnClickListener {

    private TextView titleView;

    private LinearLayout layoutAuto, layoutUdp, layoutTcp;

    private BLRadioGroup modeRadioGroup;

    private BLRadioButton autoRadioButton, udpRadioButton, tcpRadioButton;

    public interface OnModeSelectedListener {
        void onModeSelected(String mode);
    }

    private OnModeSelectedListener modeListener;

    public ShowVpnPop(Fragment context) {
        super(context);
        // Called after super so the content view exists before the views are looked up and wired.
        initViews();
    }

    private void initViews() {
        setPopupGravity(Gravity.CENTER);
        titleView = findViewById(R.id.tv_title);
        layoutAuto = findViewById(R.id.layoutImplAuto);
        layoutUdp = findViewById(R.id.layoutImplUDP);
        layoutTcp = findViewById(R.id.layoutImplTCP);
        layoutAuto.setOnClickListener(this);
        layoutUdp.setOnClickListener(this);
        layoutTcp.setOnClickListener(this);
        modeRadioGroup = findViewById(R.id.fvRadioGroup);
        autoRadioButton = findViewById(R.id.checkedBtAuto);
        udpRadioButton = findViewById(R.id.checkedBtUDP);
        tcpRadioButton = findViewById(R.id.checkedBtTCP);

        // Fires whenever the checked button changes, including changes made by setMode and
        // onClick, so the listener also hears selections made in code.
        modeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each case maps a button id to the same mode string that setMode and onClick use,
                // keeping the three in step.
                switch (checkedId) {
                    case R.id.checkedBtAuto:
                        if (modeListener != null) {
                            modeListener.onModeSelected("自动");
                        }
                        break;
                    case R.id.checkedBtTCP:
                        if (modeListener != null) {
                            modeListener.onModeSelected("TCP");
                        }
                        break;
                    case R.id.checkedBtUDP:
                        if (modeListener != null) {
                            modeListener.onModeSelected("UDP");
                        }
                        break;
                }
            }
        });
    }

    @Override
    public View onCreateContentView() {
        return createPopupById(R.layout.dialog_vpn_mode);
    }

    @Override
    protected Animation onCreateDismissAnimation() {
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0F, 0.9F, 1F, 0.9F, Animation.RELATIVE_TO_SELF, 0.5F,
                Animation.RELATIVE_TO_SELF, 0.5F);
        scaleAnimation.setDuration(200L);
        return scaleAnimation;
    }

    @Override
    protected Animation onCreateShowAnimation() {
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.9F, 1.0F, 0.9F, 1F, Animation.RELATIVE_TO_SELF, 0.5F,
                Animation.RELATIVE_TO_SELF, 0.5F);
        scaleAnimation.setDuration(200L);
        return scaleAnimation;
    }


    @Override
    public void showPopupWindow() {
        super.showPopupWindow();
    }

    /**
     * Strings other than the three listed leave the selection unchanged. Checking a different
     * button here triggers the group listener, so set the listener afterwards if no callback is
     * wanted.
     */
    public void setMode(String mode) {
        switch (mode) {
            case "自动":
                autoRadioButton.setChecked(true);
                break;
            case "TCP":
                tcpRadioButton.setChecked(true);
                break;
            case "UDP":
                udpRadioButton.setChecked(true);
        }
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * A row tap checks its button and then calls the listener directly. If that button was not
     * already checked, setChecked also fires the group listener, so the same mode can be reported
     * twice.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layoutImplAuto:
                autoRadioButton.setChecked(true);
                if (modeListener != null) {
                    modeListener.onModeSelected("自动");
                }
                break;
            case R.id.layoutImplTCP:
                tcpRadioButton.setChecked(true);
                if (modeListener != null) {
                    modeListener.onModeSelected("TCP");
                }
                break;
            case R.id.layoutImplUDP:
                udpRadioButton.setChecked(true);
                if (modeListener != null) {
                    modeListener.onModeSelected("UDP");
                }
                break;
        }
        // Runs for every click that reaches this handler, so the popup closes after any row tap.
        dismiss();
    }

    public void setOnRadioButtonCheckedListener(OnModeSelectedListener listener) {
        this.modeListener = listener;
    }
}
