// Stand-in for BasePopup 2.x (not served): the popup's content view shown in a Dialog. x() makes
// the content view, C() and y() give the show and dismiss animations; the one-letter methods are
// the short names some callers use for the readable ones.
package razerdp.basepopup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;

import androidx.fragment.app.Fragment;

public abstract class BasePopupWindow {
    private final Context context;
    private final Dialog dialog;
    private final View contentView;
    private OnDismissListener onDismissListener;

    public BasePopupWindow(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        contentView = x();
        dialog.setContentView(contentView);
        Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setOnDismissListener(d -> onDismiss());
    }

    public BasePopupWindow(Fragment fragment) {
        this(fragment.requireActivity());
    }

    public abstract View x();

    protected Animation C() {
        return null;
    }

    protected Animation y() {
        return null;
    }

    public View createPopupById(int layoutId) {
        return LayoutInflater.from(context).inflate(layoutId, null, false);
    }

    public View d(int layoutId) {
        return createPopupById(layoutId);
    }

    public <T extends View> T findViewById(int id) {
        return contentView.findViewById(id);
    }

    public <T extends View> T h(int id) {
        return findViewById(id);
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void showPopupWindow() {
        dialog.show();
        Animation animation = C();
        if (animation != null) contentView.startAnimation(animation);
    }

    public void b0() {
        showPopupWindow();
    }

    public void showPopup() {
        b0();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void e() {
        dismiss();
    }

    public void onDismiss() {
        if (onDismissListener != null) onDismissListener.onDismiss();
    }

    public BasePopupWindow setOnDismissListener(OnDismissListener listener) {
        onDismissListener = listener;
        return this;
    }

    public BasePopupWindow setPopupGravity(int gravity) {
        Window window = dialog.getWindow();
        if (window != null) window.setGravity(gravity);
        return this;
    }

    public BasePopupWindow Z(int gravity) {
        return setPopupGravity(gravity);
    }

    public BasePopupWindow setOutSideDismiss(boolean dismiss) {
        dialog.setCanceledOnTouchOutside(dismiss);
        return this;
    }

    public BasePopupWindow W(boolean dismiss) {
        return setOutSideDismiss(dismiss);
    }

    public BasePopupWindow setBackPressEnable(boolean enable) {
        dialog.setCancelable(enable);
        return this;
    }

    public BasePopupWindow T(boolean enable) {
        return setBackPressEnable(enable);
    }

    /** A Dialog passes no touches outside its window, so there is nothing to change. */
    public BasePopupWindow setOutSideTouchable(boolean touchable) {
        return this;
    }

    public BasePopupWindow X(boolean touchable) {
        return setOutSideTouchable(touchable);
    }

    public BasePopupWindow setAllowDismissWhenTouchOutside(boolean dismiss) {
        return setOutSideDismiss(dismiss);
    }

    public BasePopupWindow S(boolean dismiss) {
        return setAllowDismissWhenTouchOutside(dismiss);
    }

    public abstract static class OnDismissListener {
        public abstract void onDismiss();
    }
}
