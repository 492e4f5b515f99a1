/*
 * Shows a centered popup from the dialog_single_btn layout with a settable title and content and
 * one confirm button. Tapping it dismisses the popup and then notifies an optional listener. Views
 * are cached during construction, and showPopupWindow cancels AutoSize adaptation for the host
 * activity before display.
 */
package com.selsarex.ttfly.app.dialog;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.selsarex.ttfly.R;

import me.jessyan.autosize.AutoSize;

import razerdp.basepopup.BasePopupWindow;

public class SingleBtnPopup extends BasePopupWindow implements View.OnClickListener {

    private Activity activity;
    private TextView contentText, titleText;
    public interface ConfirmListener {
        void onConfirm();
    }

    private ConfirmListener confirmListener;

    public SingleBtnPopup(Activity context) {
        super(context);
        this.activity = context;
        // Must follow super so the content view exists for the lookups.
        initViews();
    }

    private void initViews() {
        setPopupGravity(Gravity.CENTER);
        findViewById(R.id.positiveButton).setOnClickListener(this);
        contentText = findViewById(R.id.tv_content);
        titleText = findViewById(R.id.tv_title);
    }

    @Override
    public View onCreateContentView() {
        return createPopupById(R.layout.dialog_single_btn);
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
        // Canceling adaptation first means the popup is measured against the activity's system
        // density.
        AutoSize.cancelAdapt(this.activity);
        super.showPopupWindow();
    }

    /**
     * Null or empty text is ignored, so the layout's own text stays in place; for example,
     * setContent("") changes nothing. setTitle follows the same rule.
     */
    public void setContent(String content) {
        if (!TextUtils.isEmpty(content)) {
            contentText.setText(content);
        }
    }

    public void setTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            titleText.setText(title);
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.positiveButton) {
            // Only positiveButton is wired to this handler. Dismissal comes before the callback,
            // and with no listener the tap just closes the popup.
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
