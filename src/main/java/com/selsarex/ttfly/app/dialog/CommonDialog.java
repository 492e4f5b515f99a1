/*
 * Shows a two-button confirmation popup from the dialog_double_btn layout and passes the tapped
 * button to one optional listener, after dismissing the popup.
 */
package com.selsarex.ttfly.app.dialog;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;

import com.selsarex.ttfly.R;

import razerdp.basepopup.BasePopupWindow;

public class CommonDialog extends BasePopupWindow implements View.OnClickListener {

    /**
     * Each tap on tv_cancel or tv_ok calls one of these two callbacks, but only when a listener
     * has been set.
     */
    public interface ConfirmListener {
        void onConfirm();
        void onCancel();
    }

    private ConfirmListener confirmListener;

    protected CommonDialog(Context context) {
        super(context, 0, 0, 0);
    }

    @Override
    public View onCreateContentView() {
        return createPopupById(R.layout.dialog_double_btn);
    }

    @Override
    protected Animation onCreateDismissAnimation() {
        return k();
    }

    @Override
    protected Animation onCreateShowAnimation() {
        return m();
    }

    @Override
    public void onClick(View v) {
        // Dismissal comes first for every click, so ids other than tv_cancel and tv_ok still close
        // the popup, and the callbacks run once it is already closing.
        dismiss();
        int id = v.getId();
        if (id == R.id.tv_cancel) {
            if (confirmListener != null) {
                confirmListener.onCancel();
            }
        } else if (id == R.id.tv_ok) {
            if (confirmListener != null) {
                confirmListener.onConfirm();
            }
        }
    }

    public void setOnConfirmClickListener(ConfirmListener listener) {
        this.confirmListener = listener;
    }

}
