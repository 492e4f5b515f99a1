/*
 * A LinearLayout with "+" and "-" buttons around an EditText for a connection count, whose
 * accepted value is kept in num. setNum seeds both num and originalNum. Each click steps num and
 * writes it into the field. Every text change, whether typed or written by the code, passes
 * through the TextWatcher, which keeps the value at least 1 and caps it at maxNum. The watcher
 * also holds the value at or above originalNum when isVIP (the result of
 * MembershipChecker.isAccountExpired()) is false. Corrections go back through setText, which fires
 * the watcher again, so one edit can notify the listener twice.
 */
package com.selsarex.ttfly.app.view

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.selsarex.ttfly.R
import com.selsarex.ttfly.util.MembershipChecker

class AddSubEditText(context: Context?, attrs: AttributeSet?) :
    LinearLayout(context, attrs), View.OnClickListener {
    /**
     * Last accepted count; the watcher and onClick change it, and the listener receives it.
     */
    private var num = 1
    /**
     * Count the user may not go below unless isVIP; setNum sets it to the count it shows.
     */
    private var originalNum = 1
    private var addButton: Button? = null
    private var editText: EditText? = null
    private var subButton: Button? = null
    private var onNumChangeListener: OnNumChangeListener? = null
    /**
     * Set by setNum so that the text change it causes skips the usual checks; the watcher clears
     * it on that same pass.
     */
    private var isDefaultMaxOnline = false

    init {
        // Inflated with attachToRoot true, so the layout's views become children of this
        // LinearLayout.
        val contentView = LayoutInflater.from(context).inflate(R.layout.view_add_sub_edittext, this, true)
        addButton = contentView.findViewById(R.id.btn_add)
        subButton = contentView.findViewById(R.id.btn_remove)
        addButton?.setOnClickListener(this)
        subButton?.setOnClickListener(this)
        // onClick tells the two buttons apart only by these tags.
        addButton?.tag = "+"
        subButton?.tag = "-"
        editText = contentView.findViewById(R.id.ed_num)
        editText?.let {
            it.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(s: Editable?) {
                    val isVIP = MembershipChecker.isAccountExpired()
                    val numStr = s.toString().trim()
                    // When the field is empty and isVIP is true, num becomes 1 but the field stays
                    // blank. Otherwise originalNum is written back, and that re-enters this
                    // watcher.
                    if (TextUtils.isEmpty(numStr)) {
                        if (isVIP) {
                            num = 1
                        } else {//如果是普通用户啊,输入空字符就重置为原始线路数
                            num = originalNum
                            editText?.setText(num.toString())
                        }
                        if (onNumChangeListener != null) onNumChangeListener?.onNumChanged(this@AddSubEditText, num)
                        return
                    }

                    val numInt = numStr.toInt()
                    if (isVIP) {//如果是vip用户，最起码是要买一条线的
                        if (numInt < 1) {
                            num = 1
                            ToastUtils.showShort("至少购买1个连接数哦")
                            editText?.setText(num.toString())
                        } else {
                            // Example: with maxNum 500, typing 800 gives 500 and a toast.
                            if (!isDefaultMaxOnline) {
                                if (numInt > maxNum) {//如果超过管理最大线路，就会被恢复成最大数限制
                                    num = maxNum
                                    ToastUtils.showShort("购买" + maxNum + "以上连接数，请联系客服")
                                    editText?.setText(num.toString())
                                } else {
                                    num = numInt
                                }
                            } else {
                                // This is the pass started by setNum. Only a value above maxNum is
                                // cut, with no toast, and otherwise num keeps what setNum stored.
                                if (numInt > maxNum) {//如果超过管理最大线路，就会被恢复成最大数限制
                                    num = maxNum
                                    editText?.setText(num.toString())
                                }
                                isDefaultMaxOnline = false
                            }
                        }
                    } else {
                        if (numInt < 1) {
                            num = 1
                            ToastUtils.showShort("至少购买1个连接数哦")
                            editText?.setText(num.toString())
                        } else {
                            if (!isDefaultMaxOnline) {
                                // Example: with originalNum 3, typing 2 restores 3 and shows the
                                // toast.
                                if (numInt < originalNum) {//如果小于原始数，就会被恢复成原始数，普通用户是不可以降低在线数的
                                    LogUtils.d("---------1-----numInt = $numInt")
                                    num = originalNum
                                    editText?.setText(num.toString())
                                    ToastUtils.showLong("当前套餐未到期，不能降低连接数")
                                } else if (numInt > originalNum) {//如果大于原始数
                                    // Example: with originalNum 3 and maxNum 500, typing 600 gives
                                    // 500.
                                    if (maxNum > originalNum && maxNum < numInt) {//当管理最大值大于原始值，而且管理最大值小于当前输入值时，设置为管理最大值
                                        LogUtils.d("---------2-----numInt = $numInt")
                                        num = maxNum
                                        editText?.setText(num.toString())
                                        ToastUtils.showShort("购买" + maxNum + "以上连接数，请联系客服")
                                    } else if (maxNum < numInt) {//当原始值也超过管理最大值时，恢复为原始值
                                        // Example: with originalNum 600 and maxNum 500, typing 700
                                        // falls back to 600, not 500.
                                        if (originalNum > maxNum) {
                                            LogUtils.d("---------3-----numInt = $numInt")
                                            num = originalNum
                                            editText?.setText(num.toString())
                                            ToastUtils.showShort("购买" + maxNum + "以上连接数，请联系客服")
                                        } else {
                                            num = numInt
                                        }
                                    } else {
                                        num = numInt
                                    }
                                } else {//如果等于原始数应该可以
                                    // When the typed value equals originalNum, num takes the typed
                                    // value.
                                    LogUtils.d("---------4-----numInt = $numInt")
                                    if (originalNum > maxNum && numInt != originalNum) {
                                        LogUtils.d("---------5-----numInt = $numInt")
                                        num = originalNum
                                        editText?.setText(num.toString())
                                        ToastUtils.showShort("购买" + maxNum + "以上连接数，请联系客服")
                                    } else {
                                        num = numInt
                                    }
                                }
                            } else {
                                // num stays as setNum stored it.
                                isDefaultMaxOnline = false
                            }
                        }
                    }
                    // Puts the cursor at the end after any rewrite of the text.
                    editText?.setSelection(editText?.text.toString().length)
                    // The listener is called with num even when the value has not changed.
                    if (onNumChangeListener != null) onNumChangeListener?.onNumChanged(this@AddSubEditText, num)
                }
            })
        }

    }

    /**
     * Steps num, not the field text, by one and writes the result. The watcher then applies its
     * own checks to that text.
     */
    override fun onClick(v: View) {
        editText?.clearFocus()
        val isVIP= MembershipChecker.isAccountExpired()
        val numStr = editText?.text.toString().trim()
        // An empty field resets to 1 for every user. For example, when isVIP is false with
        // originalNum 3, the watcher then raises it to 3.
        if (TextUtils.isEmpty(numStr)) {
            num = 1
            editText?.setText(num.toString())
            return
        }
        if (v.tag == "+") {
            num++
            if (num < 1) {
                num--
                ToastUtils.showShort("至少购买1个连接数哦")
                editText?.setText("1")
            } else {
                if (!isVIP) {
                    // Example: with originalNum 600 and maxNum 500, "+" only shows the toast, and
                    // the field keeps its text while num has already grown.
                    if (originalNum > maxNum) {
                        ToastUtils.showShort("购买" + maxNum + "以上连接数，请联系客服")
                    } else if (num > maxNum) {//如果超过管理最大线路，就会被恢复成最大数限制
                        num = maxNum
                        editText?.setText(num.toString())
                        ToastUtils.showShort("购买" + maxNum + "以上连接数，请联系客服")
                    } else {
                        editText?.setText(num.toString())
                    }

                } else {
                    // No cap is applied here; the watcher caps values above maxNum.
                    editText?.setText(num.toString())
                }
            }
        } else if (v.tag == "-") {
            num--
            if (num < 1) {
                num++
                ToastUtils.showShort("至少购买1个连接数哦")
                editText?.setText("1")
            } else {
                if (isVIP) {
                    editText?.setText(num.toString())
                } else {
                    // Example: with originalNum 3 and num 3, "-" undoes the step, leaves the field
                    // as it is and shows the toast.
                    if (num < originalNum) {
                        num++
                        ToastUtils.showLong("当前套餐未到期，不能降低连接数")
                    } else {
                        editText?.setText(num.toString())
                    }
                }

            }
        }
    }

    /**
     * Parses the field text rather than returning num.
     */
    fun getNum(): Int {
        return Integer.parseInt(editText?.text.toString())
    }

    // 接口
    interface OnNumChangeListener {
        /**
         * 当输入框中的数字改变后会被调用
         *
         * @param view view
         * @param num  结果num
         */
        fun onNumChanged(view: View, num: Int)
    }

    fun setOnNumChangeListener(onNumChangeListener: OnNumChangeListener) {
        this.onNumChangeListener = onNumChangeListener
    }

    /**
     * 设置状态当前在线状态
     *
     * @param num               当前应该显示的在线数
     * @param isDefaultMaxOnline 是否为默认值
     */
    fun setNum(num: Int, isDefaultMaxOnline: Boolean) {
        this.num = num
        this.originalNum = num
        // The flag is set before setText so that the watcher pass it triggers sees the flag.
        this.isDefaultMaxOnline = isDefaultMaxOnline
        editText?.setText(num.toString())
    }

    companion object {
        /**
         * Shared by every instance and writable from outside; each check reads its current value.
         */
        var maxNum = 500
    }
}
