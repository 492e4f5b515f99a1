// Stand-in for LoadSir (not served): swaps a registered view for one of the state pages inside a
// frame that takes the view's place in its parent.
package com.kingja.loadsir.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.kingja.loadsir.callback.Callback;
import com.kingja.loadsir.callback.SuccessCallback;

public class LoadService<T> {
    private final LoadSir loadSir;
    private final View target;
    private final FrameLayout loadLayout;
    private final Callback.OnReloadListener onReload;
    private Class<? extends Callback> current;

    LoadService(LoadSir loadSir, View target, Callback.OnReloadListener onReload) {
        this.loadSir = loadSir;
        this.target = target;
        this.onReload = onReload;
        loadLayout = new FrameLayout(target.getContext());
        ViewGroup parent = (ViewGroup) target.getParent();
        if (parent != null) {
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams params = target.getLayoutParams();
            parent.removeView(target);
            parent.addView(loadLayout, index, params);
        }
        loadLayout.addView(target, new FrameLayout.LayoutParams(-1, -1));
        if (loadSir.defaultCallback != null) showCallback(loadSir.defaultCallback);
    }

    public FrameLayout getLoadLayout() {
        return loadLayout;
    }

    public Class<? extends Callback> getCurrentCallback() {
        return current;
    }

    public void showSuccess() {
        showCallback(SuccessCallback.class);
    }

    public void showCallback(Class<? extends Callback> callback) {
        current = callback;
        while (loadLayout.getChildCount() > 1) loadLayout.removeViewAt(1);
        target.setVisibility(callback == SuccessCallback.class ? View.VISIBLE : View.INVISIBLE);
        if (callback == SuccessCallback.class) return;
        // A class never added to the builder shows no page here, so the hidden target is all that
        // is left; LoadSir throws IllegalArgumentException for such a class.
        for (Callback c : loadSir.callbacks) {
            if (c.getClass() == callback) {
                loadLayout.addView(c.getRootView(target.getContext(), v -> {
                    if (onReload != null) onReload.onReload(v);
                }), new FrameLayout.LayoutParams(-1, -1));
                return;
            }
        }
    }
}
