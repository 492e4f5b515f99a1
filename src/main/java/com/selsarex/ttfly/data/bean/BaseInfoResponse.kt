/*
 * Carries text settings and one integer limit as a Parcelable; all fields are non-null without
 * defaults, so each must be supplied.
 */
package com.selsarex.ttfly.data.bean

import android.annotation.SuppressLint
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class BaseInfoResponse(
    var softname: String,//软件名称
    var services_clause: String,//服务条款
    var privacy_clause: String,//隐私条款
    var aboutus :String,//关于我们
    var help :String,
    var sharetxt :String,
    var shareremark :String,
    var reg_give_min :String,
    var tuiguang_give_min :String,
    var reg_maxonline:Int,
    var  des_key:String,
    var  img_verify_code:String,
    var copyright:String,
    var client_conf:String,
    var purchase:String
) : Parcelable
