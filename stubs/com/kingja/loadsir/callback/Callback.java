// Stand-in for LoadSir (not served): a state page shown in place of a registered view.
package com.kingja.loadsir.callback;

import android.content.Context;
import android.view.View;

public abstract class Callback {
    protected abstract int onCreateView();

    /** True consumes the tap on the page, so no reload is asked for. */
    protected boolean onReloadEvent(Context context, View view) {
        return false;
    }

    public View getRootView(Context context, View.OnClickListener onReload) {
        View view = View.inflate(context, onCreateView(), null);
        view.setOnClickListener(v -> {
            if (!onReloadEvent(context, v) && onReload != null) onReload.onClick(v);
        });
        return view;
    }

    public interface OnReloadListener {
        void onReload(View v);
    }
}
