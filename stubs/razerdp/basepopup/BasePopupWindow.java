// Stand-in for BasePopup 2.x (not served): the popup's content view shown in a Dialog.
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
        contentView = onCreateContentView();
        dialog.setContentView(contentView);
        Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setOnDismissListener(d -> onDismiss());
    }

    public BasePopupWindow(Fragment fragment) {
        this(fragment.requireActivity());
    }

    public abstract View onCreateContentView();

    protected Animation onCreateShowAnimation() {
        return null;
    }

    protected Animation onCreateDismissAnimation() {
        return null;
    }

    public View createPopupById(int layoutId) {
        return LayoutInflater.from(context).inflate(layoutId, null, false);
    }

    public <T extends View> T findViewById(int id) {
        return contentView.findViewById(id);
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void showPopupWindow() {
        dialog.show();
        Animation animation = onCreateShowAnimation();
        if (animation != null) contentView.startAnimation(animation);
    }

    public void showPopup() {
        showPopupWindow();
    }

    public void dismiss() {
        // Closes at once, as onCreateDismissAnimation is never called here, unlike the library,
        // which plays that animation first.
        dialog.dismiss();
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

    public BasePopupWindow setOutSideDismiss(boolean dismiss) {
        dialog.setCanceledOnTouchOutside(dismiss);
        return this;
    }

    public BasePopupWindow setBackPressEnable(boolean enable) {
        // A Dialog that is not cancelable ignores outside taps too, and setOutSideDismiss(true)
        // makes it cancelable again, so these two settings interact here, unlike the library.
        dialog.setCancelable(enable);
        return this;
    }

    /** A Dialog passes no touches outside its window, so there is nothing to change. */
    public BasePopupWindow setOutSideTouchable(boolean touchable) {
        return this;
    }

    public BasePopupWindow setAllowDismissWhenTouchOutside(boolean dismiss) {
        return setOutSideDismiss(dismiss);
    }

    public abstract static class OnDismissListener {
        public abstract void onDismiss();
    }
}
