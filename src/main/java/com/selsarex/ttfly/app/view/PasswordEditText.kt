/*
 * Wraps an EditText in an inflated layout with a clear button, a show/hide toggle and a bottom
 * line, all styled from XML attributes read once in init. A TextWatcher shows the buttons when the
 * trimmed text is non-empty, each only if its pet_ flag is set, and passes that trimmed text to
 * the registered listener. A focus listener recolors the bottom line and shows or hides the clear
 * button. Clicks go through onClick, which empties the field or flips the masking. showPwd holds
 * the current mask state, so the toggle icon and the transformation method stay paired.
 */
package com.selsarex.ttfly.app.view

import android.content.Context
import android.content.res.TypedArray
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import com.blankj.utilcode.util.ConvertUtils
import com.selsarex.ttfly.R

import me.hgj.jetpackmvvm.base.appContext

class PasswordEditText(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs), View.OnClickListener {
    /**
     * Receives the trimmed text only on non-empty edits; it is null until
     * setOnEditTextChangeListener is called, and earlier edits are not replayed.
     */
    private var onEditTextChangeListener: OnEditTextChangeListener? = null
    private var clearButton: ImageView? = null
    private var showButton: ImageView? = null
    /**
     * false means masked, which matches the ic_show_password icon set in init.
     */
    private var showPwd: Boolean = false
    private var vLine: View? = null
    private var editText: EditText? = null

    init {
        // Inflating with attachToRoot true makes the layout's views children of this LinearLayout,
        // so findViewById on the returned view finds the button and input views.
        var view: View = LayoutInflater.from(context).inflate(R.layout.view_password_edittext, this, true)
        clearButton = view.findViewById(R.id.clear_text)
        showButton = view.findViewById(R.id.show_pwd)
        vLine = view.findViewById(R.id.v_bottom_line)
        clearButton?.setOnClickListener(this)
        showButton?.setOnClickListener(this)
        editText = view.findViewById(R.id.ed_input)


        var a: TypedArray? = null
        if (attrs != null && null != context) {
            a = context.obtainStyledAttributes(attrs, R.styleable.password_edittext)
        }
        var hint = a?.getString(R.styleable.password_edittext_android_hint)
        val hintColor = a?.getColor(R.styleable.password_edittext_android_textColorHint, ContextCompat.getColor(appContext, R.color.colorGray))
        val textColor = a!!.getColor(
            R.styleable.password_edittext_android_textColor,
            ContextCompat.getColor(appContext, R.color.colorTextGray)
        )
        // The default of 15 is raw pixels, not sp; it is converted through px2sp before being
        // applied as text size.
        var textSize = a.getDimensionPixelSize(R.styleable.password_edittext_android_textSize, 15)
        var inputType = a.getInt(R.styleable.password_edittext_android_inputType, 0)
        var imeLabel = a.getString(R.styleable.password_edittext_android_imeActionLabel)
        // Both flags default to false, and then the watcher never makes that button visible.
        val showClearWhenTyped = a.getBoolean(R.styleable.password_edittext_pet_showClear, false)
        val showToggleWhenTyped = a.getBoolean(R.styleable.password_edittext_pet_showToggle, false)
        // All attribute values are read before recycle, because the TypedArray must not be used
        // afterwards.
        a.recycle()
        showButton?.setBackgroundResource(R.drawable.ic_show_password)
        editText?.hint = hint
        editText?.setHintTextColor(hintColor!!)
        editText?.setTextColor(textColor)
        editText?.setTextSize(ConvertUtils.px2sp(textSize.toFloat()).toFloat())
        editText?.setInputType(inputType)
        // The label is bound to the action id R.id.action_login, so an editor action listener
        // receives that id when the key is pressed.
        editText?.setImeActionLabel(imeLabel, R.id.action_login)
        editText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                //这里不做任何操作
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                //这里不做任何操作
            }

            override fun afterTextChanged(editable: Editable?) {
                val pre = editable.toString() //当前输入的text
                //删除text中的前后空格
                val trimPre = pre.trim()
                // Whitespace-only input counts as empty. For example, "  " trims to "", so both
                // buttons hide and the listener is not called, while " ab " shows the enabled
                // buttons and passes "ab".
                if (TextUtils.isEmpty(trimPre)) { //当前文本为空
                    clearButton?.visibility = GONE
                    showButton?.visibility = GONE
                } else {
                    //设置密码可隐藏可显示按钮
                    if (showToggleWhenTyped) {
                        showButton?.setVisibility(VISIBLE)
                    }
                    //设置密码清空按钮
                    if (showClearWhenTyped) {
                        clearButton?.setVisibility(VISIBLE)
                    }
                    if (null != onEditTextChangeListener) {
                        onEditTextChangeListener!!.onEditTextChanged(editText, trimPre)
                    }
                }
            }
        })
        // On gaining focus, the clear button appears only if it is enabled and the raw, untrimmed
        // text is non-empty; losing focus always hides it. The toggle keeps whatever visibility
        // the watcher last gave it.
        editText?.setOnFocusChangeListener { _, hasFocus ->


            if (hasFocus) {
                //编辑文本显示了按钮并且有文本信息
                if (showClearWhenTyped && editText?.getText()?.length!! > 0) {
                    clearButton?.visibility = VISIBLE
                } else {
                    clearButton?.visibility = GONE
                }
                vLine?.setBackgroundResource(R.color.colorBlue)
            } else {
                vLine?.setBackgroundResource(R.color.colorLightGrayDivider)
                clearButton?.visibility = GONE
            }
        }
    }

    /**
     * Returns the same trimmed form that the listener receives.
     */
    public fun getEditTextVaule(): String {
        return editText?.text.toString().trim()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.clear_text -> {
                // setText("") also fires the watcher, and its empty branch hides the toggle as
                // well.
                editText?.setText("")
                clearButton?.visibility = GONE
            }
            R.id.show_pwd -> {
                // Each tap flips showPwd and swaps the icon and the transformation method
                // together, so the icon always shows what the next tap will do.
                if (showPwd) {
                    showPwd = false
                    showButton?.setBackgroundResource(R.drawable.ic_show_password)
                    //设置为密码文本输入框
                    editText?.setTransformationMethod(PasswordTransformationMethod())
                    //设置密码文本后光标放到文本末尾
                    if (null != editText) editText?.setSelection(editText?.getText().toString().length)
                } else {
                    showPwd = true
                    showButton?.setBackgroundResource(R.drawable.ic_hide_password)
                    //设置为可见文本输入框
                    editText?.setTransformationMethod(HideReturnsTransformationMethod())
                    //设置密码文本后光标放到文本末尾
                    if (null != editText) editText?.setSelection(editText?.getText().toString().length)
                }
            }
        }

    }

    /**
     * Text set from code goes through the same watcher, so the buttons and the listener update
     * just as they do for typed input.
     */
    public fun setEditText(text: String) {
        editText?.setText(text)
    }

    public fun setOnEditTextChangeListener(onEditTextChangeListener: OnEditTextChangeListener) {
        this.onEditTextChangeListener = onEditTextChangeListener
    }


    public interface OnEditTextChangeListener {
        /**
         * editText is the inner EditText, not this wrapper view.
         */
        fun onEditTextChanged(editText: View?, text: String)
    }
}
