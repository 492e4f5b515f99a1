/*
 * Builds a settings row from one inflated layout, with a title, optional hint text, info icon,
 * switch, right arrow, check mark and title badge. init reads the custom attributes once to decide
 * which parts are visible and their starting state. Setters change the text and switch state
 * afterwards, and the switch's own listener is forwarded to an OnSwitchChangeListener registered
 * later. Tapping the info icon opens a popup with the stored title and description, built on the
 * Activity given to setContext.
 */
package com.selsarex.ttfly.app.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.selsarex.ttfly.R;
import com.selsarex.ttfly.app.dialog.SingleBtnPopup;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

/**
 * 配置项
 */

public class ConfigItemView extends RelativeLayout implements View.OnClickListener {
    private Context mContext;
    private RelativeLayout configItemLayout;
    private ImageView configItemHintImg, configItemRightIndicator, configItemCheck;
    /**
     * configItemTitle doubles as the popup title and is kept in step by setItemName;
     * configItemDesc is set only from the civ_desc attribute.
     */
    private String configItemTitle, configItemDesc;
    private TextView mTextItemName, configItemHint;
    private SwitchButton mSwitchBtn;
    private Activity activity;
    private Badge badge;

    private OnSwitchChangeListener onSwitchChangeListener;

    private void init(Context context, AttributeSet attrs) {
        mContext = context;
        // attachToRoot is true, so the returned view is this ConfigItemView itself, and the
        // lookups below search its new children.
        View itemLayout = LayoutInflater.from(mContext).inflate(R.layout.view_config_item, this, true);
        FrameLayout itemLayoutFl = itemLayout.findViewById(R.id.fl_item);

        configItemLayout = itemLayout.findViewById(R.id.configItemLayout);
        mTextItemName = itemLayout.findViewById(R.id.configItemTitle);
        configItemHint = itemLayout.findViewById(R.id.configItemHint);
        mSwitchBtn = itemLayout.findViewById(R.id.sb_switch);
        configItemHintImg = itemLayout.findViewById(R.id.configItemHintImg);
        configItemRightIndicator = itemLayout.findViewById(R.id.configItemRightIndicator);
        configItemCheck = itemLayout.findViewById(R.id.configItemCheck);

        // a null attrs yields the defaults below
        TypedArray mTypedArray = mContext.obtainStyledAttributes(attrs, R.styleable.configItemView);
        boolean hasSwitch = mTypedArray.getBoolean(R.styleable.configItemView_civ_showSwitch, false);
        boolean hasRightIndicator = mTypedArray.getBoolean(R.styleable.configItemView_civ_showRightIndicator, false);
        boolean hasValidCheck = mTypedArray.getBoolean(R.styleable.configItemView_civ_showOkCheck, false);
        boolean hasHint = mTypedArray.getBoolean(R.styleable.configItemView_civ_showHint, false);
        boolean isChecked = mTypedArray.getBoolean(R.styleable.configItemView_civ_checked, false);
        boolean showBadge = mTypedArray.getBoolean(R.styleable.configItemView_civ_showTitleBadge, false);


        configItemTitle = mTypedArray.getString(R.styleable.configItemView_civ_name);
        configItemDesc = mTypedArray.getString(R.styleable.configItemView_civ_desc);
        int color = mTypedArray.getColor(R.styleable.configItemView_civ_panelColor, 0);
        mTypedArray.recycle();

        // clickable and focusable come from the standard View attributes read by the superclass
        // constructor, so this selectable item background is applied only when the XML declares
        // them. The one-argument constructor passes null attrs and never gets it. The background
        // goes on the inner row, not on this view.
        if (isClickable() || isFocusable()) {
            TypedValue typedValue = new TypedValue();
            mContext.getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
            int backgroundResourceId = typedValue.resourceId;
            configItemLayout.setBackgroundResource(backgroundResourceId);
        }

        // 0 means the attribute was not set, so a fully transparent color cannot be chosen here;
        // the frame keeps its layout background.
        if (color != 0) {
            itemLayoutFl.setBackgroundColor(color);
        }

        if (hasSwitch) {
            mSwitchBtn.setVisibility(VISIBLE);
        }

        // Set before the listener below is attached, so the initial civ_checked value never
        // reaches onSwitchChanged.
        if (isChecked) {
            mSwitchBtn.setChecked(true);
        }

        if (hasRightIndicator) {
            configItemRightIndicator.setVisibility(VISIBLE);
        }

        if (hasHint) {
            configItemHint.setVisibility(VISIBLE);
        }

        // The info icon appears, and is wired to onClick, only when a description exists.
        if (!TextUtils.isEmpty(configItemDesc)) {
            configItemHintImg.setVisibility(VISIBLE);
            configItemHintImg.setOnClickListener(this);
        }

        if (hasValidCheck) {
            configItemCheck.setVisibility(VISIBLE);
        }

        if (!TextUtils.isEmpty(configItemTitle)) {
            mTextItemName.setVisibility(VISIBLE);
            mTextItemName.setText(configItemTitle);
        }

        if (showBadge) {
            badge = new QBadgeView(mContext)
                    .bindTarget(mTextItemName)
                    .setGravityOffset(0, 1, true)
                    .setBadgeNumber(-1);
        }

        // Reads the field on every change, so a listener set later with setOnSwitchChangeListener
        // still receives events; with none set, changes are ignored.
        mSwitchBtn.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (onSwitchChangeListener != null) {
                    onSwitchChangeListener.onSwitchChanged(view, isChecked);
                }
            }
        });

    }

    public String getConfigItemHint() {
        // Upper-cased with the default locale; the visible text itself is unchanged.
        return configItemHint.getText().toString().toUpperCase();
    }

    public boolean getSwitchCheckedStatus() {
        return mSwitchBtn.isChecked();
    }

    public void setSwitchEnabled(boolean enabled) {
        mSwitchBtn.setEnabled(enabled);
    }

    public void setSwitchClickable(boolean clickable) {
        mSwitchBtn.setClickable(clickable);
    }

    public void setSwitchChecked(boolean checked) {
        mSwitchBtn.setChecked(checked);
    }

    /**
     * Null or empty text is ignored and the previous hint stays; the String overload below does
     * the same and is chosen for String arguments.
     */
    public void setConfigItemHint(CharSequence configItemHint) {
        if (!TextUtils.isEmpty(configItemHint)) {
            this.configItemHint.setVisibility(VISIBLE);
            this.configItemHint.setText(configItemHint);
        }
    }

    public void setConfigItemHint(String configItemHint) {
        if (!TextUtils.isEmpty(configItemHint)) {
            this.configItemHint.setVisibility(VISIBLE);
            this.configItemHint.setText(configItemHint);
        }
    }


    /**
     * Besides the label, the stored title is updated so a later info popup shows the new name;
     * empty input leaves both untouched.
     */
    public void setItemName(CharSequence itemName) {
        if (!TextUtils.isEmpty(itemName)) {
            this.configItemTitle = itemName.toString();
            mTextItemName.setVisibility(VISIBLE);
            mTextItemName.setText(itemName);
        }
    }

    public void setConfigItemHintTextColor(@ColorInt int color) {
        configItemHint.setTextColor(color);
    }

    public void setItemName(String itemName) {
        if (!TextUtils.isEmpty(itemName)) {
            this.configItemTitle = itemName;
            mTextItemName.setVisibility(VISIBLE);
            mTextItemName.setText(itemName);
        }
    }

    /**
     * Stores the Activity used to host the info popup in onClick; nothing else sets this field.
     */
    public void setContext(Activity activity) {
        this.activity = activity;
    }

    public ConfigItemView(Context context) {
        super(context);
        init(context, null);
    }

    public ConfigItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ConfigItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ConfigItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    @Override
    public void onClick(View v) {
        // Within this class only the info icon is given this listener, so the id check limits the
        // handling to that case.
        if (v.getId() == R.id.configItemHintImg) {
            SingleBtnPopup mPopup = new SingleBtnPopup(activity);
            mPopup.setContent(configItemDesc);
            mPopup.setTitle(configItemTitle);
            mPopup.showPopup();
        }
    }

    /**
     * Creates the badge only when none exists yet; an existing badge, even one hidden by
     * hindTitleBadge, is left as it is.
     */
    public void showTitleBadge() {
        if (badge == null) {
            badge = new QBadgeView(mContext)
                    .bindTarget(mTextItemName)
                    .setGravityOffset(0, 1, true)
                    .setBadgeNumber(-1);
        }
    }

    /**
     * Does nothing until a badge has been created through civ_showTitleBadge or showTitleBadge.
     */
    public void hindTitleBadge(boolean hideTitleBadge) {
        if (badge != null) {
            badge.hide(hideTitleBadge);
        }
    }

    public interface OnSwitchChangeListener {
        void onSwitchChanged(SwitchButton buttonView, boolean isChecked);
    }

    public void setOnSwitchChangeListener(OnSwitchChangeListener onSwitchChangeListener) {
        this.onSwitchChangeListener = onSwitchChangeListener;
    }

}
