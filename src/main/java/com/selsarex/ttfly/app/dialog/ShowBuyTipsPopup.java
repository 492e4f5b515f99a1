/*
 * Shows a centered one-button notice that compares an old and a new expiration time and an old and
 * a new count, and reports the confirm tap to a listener. The constructor builds the views and
 * caches the four text views. setData fills them, and showPopupWindow cancels AutoSize adaptation
 * for the host activity before displaying.
 */
package com.selsarex.ttfly.app.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.selsarex.ttfly.R;
import com.selsarex.ttfly.util.DateUtils;

import me.jessyan.autosize.AutoSize;

import razerdp.basepopup.BasePopupWindow;

public class ShowBuyTipsPopup extends BasePopupWindow implements View.OnClickListener {

    private Activity activity;
    private TextView oldExpirationText, newExpirationText, oldNumText, newNumText;
    public interface ConfirmListener {
        void onConfirm();
    }

    private ConfirmListener confirmListener;

    public ShowBuyTipsPopup(Activity context) {
        super(context);
        this.activity = context;
        // Runs after super so the popup's content view exists for the findViewById lookups.
        initViews();
    }

    private void initViews() {
        setPopupGravity(Gravity.CENTER);
        findViewById(R.id.positiveButton).setOnClickListener(this);
        oldExpirationText = findViewById(R.id.tv_old_expiration2);
        newExpirationText = findViewById(R.id.tv_new_expiration2);
        oldNumText = findViewById(R.id.tv_old_num2);
        newNumText = findViewById(R.id.tv_new_num2);
    }

    @Override
    public View onCreateContentView() {
        return createPopupById(R.layout.dialog_buy_tips_new);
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
        // Canceling AutoSize adaptation on the activity first lets the popup lay out against the
        // system density rather than the adapted one.
        AutoSize.cancelAdapt(this.activity);
        super.showPopupWindow();
    }

    @SuppressLint("SetTextI18n")
    public void setData(long oldExpiration, long newExpiration, String oldNum, String newNum) {
        oldExpirationText.setText(DateUtils.INSTANCE.formatMillis(oldExpiration * 1000L, "yyyy-MM-dd HH:mm"));//要*1000 不然就是猴年马月了
        newExpirationText.setText(DateUtils.INSTANCE.formatMillis(newExpiration * 1000L, "yyyy-MM-dd HH:mm"));//要*1000 不然就是猴年马月了
        oldNumText.setText(oldNum);
        newNumText.setText(newNum);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.positiveButton) {
            // Only positiveButton is wired to this handler. Dismissal comes before the callback,
            // so the listener runs while the popup is already closing.
            dismiss();
            if (this.confirmListener != null) {
                this.confirmListener.onConfirm();
            }
        }
    }



    /**
     * 设置确认回调
     */
    public void setOnConfirmClickListener(ConfirmListener listener) {
        this.confirmListener = listener;
    }
}
