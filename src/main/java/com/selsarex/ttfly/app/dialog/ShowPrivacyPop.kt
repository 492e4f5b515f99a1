/*
 * Shows a centred consent popup whose message turns two phrases into tappable links that open web
 * pages, and whose two buttons report agree or refuse. Construction runs initView, which looks up
 * the title and buttons, wires the buttons to this class's onClick and builds the linked message
 * text. Each link span reads the clause URL from SettingsCache when it is tapped, not when the
 * text is built. A button tap goes to the listener first and then closes the popup, so the
 * listener must be set with setOnSelectListener before the user can tap.
 */
package com.selsarex.ttfly.app.dialog

import android.content.Context
import android.graphics.Color
import android.text.NoCopySpan
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.TextView
import com.selsarex.ttfly.R
import com.selsarex.ttfly.app.ext.startWebActivity
import com.selsarex.ttfly.util.SettingsCache
import razerdp.basepopup.BasePopupWindow

class ShowPrivacyPop(private val mContext: Context ) : BasePopupWindow(mContext),
    View.OnClickListener {

    private var titleView: TextView? = null
    private var negativeButton: TextView? = null
    private var positiveButton: TextView? = null
    private var listener: PrivacyClickListener? = null

    init {
        initView()
    }

    /**
     * Declared inner so that onClick can reach mContext. NoCopySpan keeps the span from being
     * carried along when the text is copied into another Spannable. The tap needs
     * SettingsCache.baseInfo and its privacy_clause to be non-null at that moment, because the !!
     * turns a missing value into an exception.
     */
    private inner class PrivacyPolicySpan : ClickableSpan(), NoCopySpan {
        override fun onClick(widget: View) {
            val response = SettingsCache.baseInfo
            startWebActivity(mContext, "隐私政策", response?.privacy_clause!!)
        }
    }

    /**
     * Works like PrivacyPolicySpan, but opens services_clause under its own fixed title.
     */
    private inner class ServicesClauseSpan : ClickableSpan(), NoCopySpan {
        override fun onClick(widget: View) {
            val response = SettingsCache.baseInfo
            startWebActivity(mContext, "使用条款", response?.services_clause!!)
        }
    }

    /**
     * LinkMovementMethod is what sends taps to the ClickableSpans; without it the phrases are
     * coloured but do nothing. A transparent highlight stops a coloured box from flashing over a
     * tapped link. Returning true from the long-click listener consumes the press, so no selection
     * or context menu appears.
     */
    private fun setupContentText() {
        val tvContent = findViewById<TextView>(R.id.tv_content)
        val content = mContext.getString(R.string.text_privacy_policy_dialog_message)
        tvContent.text = getClickableHtml(content)
        tvContent.setHighlightColor(Color.TRANSPARENT)
        tvContent.setOnLongClickListener { true }
        tvContent.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * The message string must contain both phrase strings, because lastIndexOf returns -1 when a
     * phrase is absent and setSpan rejects a negative start. With content "Read A and B" and
     * privacy "A", privacyStart is 5 and privacyEnd is 6. If a phrase occurs more than once, only
     * its last occurrence is linked.
     */
    private fun getClickableHtml(content: String): SpannableStringBuilder {
        //设置可点击文字的颜色等状态
        val spannableInfo = SpannableStringBuilder()
        spannableInfo.append(content)
        // Two separate span objects are needed, because setting the same span object again only
        // moves it to the new range. Each one paints its range in the link colour and turns
        // underlining off.
        val colorSpan: UnderlineSpan = object : UnderlineSpan() {
            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.parseColor("#4580ff")
                ds.isUnderlineText = false
            }
        }
        val colorSpan1: UnderlineSpan = object : UnderlineSpan() {
            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.parseColor("#4580ff")
                ds.isUnderlineText = false
            }
        }
        val privacy = mContext.getString(R.string.text_privacy)
        val privacyStart = content.lastIndexOf(privacy)
        val privacyEnd = content.lastIndexOf(privacy) + privacy.length
        val agreement = mContext.getString(R.string.text_agreement)
        val agreementStart = content.lastIndexOf(agreement)
        val agreementEnd = content.lastIndexOf(agreement) + agreement.length
        val privacyPolicySpan = PrivacyPolicySpan()
        val servicesClauseSpan = ServicesClauseSpan()
        spannableInfo.setSpan(servicesClauseSpan, agreementStart, agreementEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        spannableInfo.setSpan(privacyPolicySpan, privacyStart, privacyEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        spannableInfo.setSpan(colorSpan, agreementStart, agreementEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        spannableInfo.setSpan(colorSpan1, privacyStart, privacyEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        return spannableInfo
    }

    /**
     * The null checks let a layout that lacks either button still build. setupContentText runs
     * last, after the buttons are wired.
     */
    private fun initView() {
        setPopupGravity(Gravity.CENTER)
        titleView = findViewById(R.id.tv_title)
        negativeButton = findViewById(R.id.negativeButton)
        if (negativeButton != null) {
            negativeButton!!.setOnClickListener(this)
        }
        positiveButton = findViewById(R.id.positiveButton)
        if (positiveButton != null) {
            positiveButton!!.setOnClickListener(this)
        }

        setupContentText()
    }

    /**
     * Grows the popup from 90% to full size around its own centre over 200 ms. The dismiss
     * animation runs the same scale in reverse.
     */
    override fun onCreateShowAnimation(): Animation? {
        val scaleAnim = ScaleAnimation(0.9f, 1f, 0.9f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        scaleAnim.duration = 200
        return scaleAnim
    }

    override fun onCreateDismissAnimation(): Animation? {
        val scaleAnim = ScaleAnimation(1f, 0.9f, 1f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        scaleAnim.duration = 200
        return scaleAnim
    }

    override fun onCreateContentView(): View {
        return createPopupById(R.layout.view_dialog_privacy)
    }

    // Applies the same flag to every dismiss-related switch of the popup
    fun setCancelableState(isCan: Boolean) {
        setOutSideDismiss(isCan)
        setBackPressEnable(isCan)
        setOutSideTouchable(isCan)
        setAllowDismissWhenTouchOutside(isCan)
    }

    fun setNegativeText(negative: String?) {
        negativeButton?.text = negative
    }

    fun setPositiveText(positive: String?) {
        positiveButton?.text = positive
    }

    fun setTitle(title: String?) {
        titleView?.text = title
    }

    /**
     * Only the two buttons are registered, but dismiss runs for any click routed here, even when
     * no listener is set.
     */
    override fun onClick(view: View) {
        val id = view.id
        when (id) {
            R.id.negativeButton -> {
                if (listener != null) {
                    listener!!.onRefuse()
                }
            }
            R.id.positiveButton -> {
                if (listener != null) {
                    listener!!.onAgree()
                }
            }
        }
        dismiss()
    }

    fun setOnSelectListener(listener: PrivacyClickListener?) {
        this.listener = listener
    }

    interface PrivacyClickListener {
        fun onAgree()
        fun onRefuse()
    }
}
