/*
 * Builds message popups whose layout is chosen by a numeric type and whose title, content, button
 * labels and button listeners are set through the nested Builder. The constructor is private, so
 * Builder.create is the only way to get an instance. It makes an anonymous subclass that supplies
 * the layout id, copies the Builder's values into the popup's fields and then calls setupViews to
 * bind them to the views. Button taps come back through onClick to the caller's listeners.
 */
package com.selsarex.ttfly.app.dialog;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.selsarex.ttfly.R;

import razerdp.basepopup.BasePopupWindow;

public abstract class MessagePopup extends BasePopupWindow implements View.OnClickListener {

    private CharSequence title;
    private CharSequence content;
    private CharSequence positiveText;
    private CharSequence negativeText;
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;
    private boolean cancelable = true;

    private TextView titleView;
    private TextView contentView;
    private TextView positiveButton;
    private TextView negativeButton;

    /**
     * Private, so only the anonymous subclasses inside Builder.create can construct a popup.
     */
    private MessagePopup(Context context) {
        super(context);
    }

    /**
     * Reads the copied fields, so it must run after create has assigned them. The title view is
     * looked up only when a title was given, which leaves the layout's own title text otherwise.
     * Content is set to GONE when null so it takes no space.
     */
    private void setupViews() {
        if (title != null) {
            titleView = findViewById(R.id.tv_title);
            titleView.setText(title);
        }
        contentView = findViewById(R.id.tv_content);
        if (content != null) {
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(content);
        } else {
            contentView.setVisibility(View.GONE);
        }
        negativeButton = findViewById(R.id.negativeButton);
        positiveButton = findViewById(R.id.positiveButton);
        // A layout may lack one of the buttons; findViewById then returns null, and that button's
        // text and listener are skipped.
        if (negativeButton != null) {
            negativeButton.setText(negativeText);
            negativeButton.setOnClickListener(this);
        }
        if (positiveButton != null) {
            positiveButton.setText(positiveText);
            positiveButton.setOnClickListener(this);
        }
        // One flag controls both touching outside and the back key, so a non-cancelable popup
        // closes only through code.
        setOutSideDismiss(cancelable);
        setBackPressEnable(cancelable);
    }

    protected abstract int getLayoutId();

    @Override
    public View onCreateContentView() {
        return createPopupById(getLayoutId());
    }

    @Override
    protected Animation onCreateShowAnimation() {
        // Horizontal scale grows from 95% to full about the center while vertical scale stays at
        // 1, over 200 ms.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.95F, 1.0F, 1F, 1F, Animation.RELATIVE_TO_SELF, 0.5F,
                Animation.RELATIVE_TO_SELF, 0.5F);
        scaleAnimation.setDuration(200L);
        return scaleAnimation;
    }

    @Override
    protected Animation onCreateDismissAnimation() {
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0F, 0.95F, 1F, 0.95F, Animation.RELATIVE_TO_SELF, 0.5F,
                Animation.RELATIVE_TO_SELF, 0.5F);
        scaleAnimation.setDuration(200L);
        return scaleAnimation;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.negativeButton) {
            if (negativeListener != null) {
                negativeListener.onClick(negativeButton);
            }
        } else if (id == R.id.positiveButton) {
            if (positiveListener != null) {
                positiveListener.onClick(positiveButton);
            }
        }
    }

    public static class Builder {

        private Context context;

        private boolean cancelable = true;
        private CharSequence title;
        private CharSequence content;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private View.OnClickListener positiveListener;
        private View.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
            // Both labels default to string resources, so the buttons show text even when the
            // setters are never called.
            this.positiveText = context.getString(R.string.ok);
            this.negativeText = this.context.getString(R.string.btn_cancel);
        }

        /**
         * Types 1 to 4 select view_dialog, dialog_single_btn, dialog_single_btn_message_left and
         * view_apkupdate in that order; for example, create(2) yields the single-button layout.
         */
        public MessagePopup create(int type) {

            MessagePopup popup = null;
            if (type == 1) {
                popup = new MessagePopup(context) {
                    @Override
                    protected int getLayoutId() {
                        return R.layout.view_dialog;
                    }
                };
            } else if (type == 2) {
                popup = new MessagePopup(context) {
                    @Override
                    protected int getLayoutId() {
                        return R.layout.dialog_single_btn;
                    }
                };
            } else if (type == 3) {
                popup = new MessagePopup(context) {
                    @Override
                    protected int getLayoutId() {
                        return R.layout.dialog_single_btn_message_left;
                    }
                };
            } else if (type == 4) {
                popup = new MessagePopup(context) {
                    @Override
                    protected int getLayoutId() {
                        return R.layout.view_apkupdate;
                    }
                };
            }
            popup.title = title;
            popup.content = content;

            popup.positiveText = positiveText;
            popup.negativeText = negativeText;
            popup.negativeListener = negativeListener;
            popup.positiveListener = positiveListener;
            popup.cancelable = cancelable;
            popup.setupViews();

            return popup;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setContent(CharSequence content) {
            this.content = content;
            return this;
        }


        /**
         * 设置取消按钮
         */
        public Builder setNegativeButton(CharSequence negativeText, View.OnClickListener listener) {
            // Both button setters store a label and a listener together. A null listener leaves
            // that button tappable, but onClick then does nothing for it.
            this.negativeListener = listener;
            this.negativeText = negativeText;
            return this;
        }

        /**
         * 设置确认
         */
        public Builder setPositiveButton(String text, View.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

    }

}
