/*
 * Persists app settings in one named MMKV store, which is opened again on each call. It holds an
 * app-selection flag, a JSON list of allowed package names, and network and local IP strings.
 */
package com.selsarex.ttfly.util

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV

object ConfigStore {
    fun getAppSelectionEnabled(): Boolean {
        val mmkvWithID = MMKV.mmkvWithID("jiasujingling")
        return mmkvWithID.decodeBool("btn_select_app", false)
    }

    fun setAppSelectionEnabled(state:Boolean): Boolean {
        val mmkvWithID = MMKV.mmkvWithID("jiasujingling")
        return mmkvWithID.encode("btn_select_app",state)
    }

    fun getAllowedAppsPackageNames(): ArrayList<String> {
        val mmkvWithID = MMKV.mmkvWithID("jiasujingling")
        val packageNameList=mmkvWithID.decodeString("allowedAppsPackageName")
        var allowedAppsPackageNames=ArrayList<String>()
        // A missing or empty value yields an empty list; otherwise the stored text must be a JSON
        // array of strings, or Gson throws.
        if(!TextUtils.isEmpty(packageNameList)){
            allowedAppsPackageNames=Gson().fromJson<ArrayList<String>>(packageNameList,AllowedAppsListType().type)
        }
        return allowedAppsPackageNames
    }

    /**
     * Stores the string exactly as given, so callers must pass the JSON form that
     * getAllowedAppsPackageNames parses, such as ["a.b","c.d"].
     */
    fun setAllowedAppsPackageNames(packageNameList:String){
        val mmkvWithID = MMKV.mmkvWithID("jiasujingling")
        mmkvWithID.encode("allowedAppsPackageName",packageNameList)
    }

    fun getNetworkIp():String{
        val mmkvWithID = MMKV.mmkvWithID("jiasujingling")
        return mmkvWithID.decodeString("network_ip","")!!
    }

    fun setNetworkIp(ip:String){
        val mmkvWithID = MMKV.mmkvWithID("jiasujingling")
        mmkvWithID.encode("network_ip",ip)
    }

    fun setLocalIp(localIp:String){
        val mmkvWithID = MMKV.mmkvWithID("jiasujingling")
        mmkvWithID.encode("local_ip",localIp)
    }
    /**
     * Subclassing TypeToken keeps the ArrayList<String> element type available to Gson at runtime.
     */
    class AllowedAppsListType : TypeToken<ArrayList<String>>()
}
