/*
 * Signs outgoing GET requests and form-encoded POST requests. Each gets an apikey, a seconds
 * timestamp ts, and a sign value. The sign is the uppercase MD5 of the sorted key=value pairs
 * joined by "&", followed by ts and secretkey, and the secret itself is never sent. Other methods
 * and non-form POST bodies go out unsigned.
 */
package com.selsarex.ttfly.network.interceptor

import com.blankj.utilcode.util.EncryptUtils
import com.selsarex.ttfly.util.SettingsCache
import me.hgj.jetpackmvvm.util.LogUtils
import me.hgj.jetpackmvvm.util.UrlEncoderUtils
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.net.URLDecoder
import java.util.Locale

class SignatureInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        // Only exact "POST" and "GET" are signed. PUT, DELETE and others fall through unchanged.
        val method: String = request.method
        //如果是Post请求 方法里会判断是否是表单请求
        if ("POST" == method) {
            request = signPostRequest(request)
            //如果是Get请求
        } else if ("GET" == method) {
            request = signGetRequest(request)
        }
        return chain.proceed(request)
    }

    /**
     * 处理Get请求
     * @param request 源请求
     * @return 加签后的Request
     */
    private fun signGetRequest(request: Request): Request {
        // setQueryParameter replaces any apikey already in the URL, so the signed set holds
        // exactly one apikey.
        val builder: HttpUrl.Builder = request.url
        .newBuilder()

        //添加apikey
        builder.setQueryParameter("apikey", SettingsCache.apiKey)
        val url: HttpUrl = builder.build()

        val paramsMap: HashMap<String, String> = hashMapOf()
        val keyList: MutableList<String> = mutableListOf()

        //获取所有请求参数
        val keyNames: Set<String> = url.queryParameterNames

        //将所有key放进Map和List中
        for (keyName in keyNames) {
            // For a name repeated in the query, queryParameter yields only its first value. So
            // each name appears once in the signed string.
            paramsMap[keyName] = url.queryParameter(keyName)!!
            keyList.add(keyName)
        }

        //排序前的原list
        LogUtils.debugInfo("----排序前keyList:$keyList")
        //排序
        keyList.sort()
        //排序后的list
        LogUtils.debugInfo("----排序后keyList:$keyList")
        val sb = StringBuilder()
        //当前的时间戳10位
        val ts: String = (System.currentTimeMillis() / 1000).toString()
        // As for a form: the sorted parameters, apikey included, then ts and secretkey.
        sb.apply {
            // With query a=1 and apikey K, the string is "a=1&apikey=K&ts=T&secretkey=S". Values
            // are taken decoded from HttpUrl.
            keyList.forEach { append(it).append("=").append(paramsMap[it]).append("&") }
            append("ts=")
            append(ts)
            append("&secretkey=")
            append(SettingsCache.secretKey)
        }
        //未加密的原始参数（不输出secretkey）
        LogUtils.debugInfo("----拼接后未加密的参数：${sb.removeSuffix(SettingsCache.secretKey)}")
        // Locale.US keeps the uppercasing independent of the device locale.
        val sign: String = EncryptUtils.encryptMD5ToString(sb.toString()).uppercase(Locale.US)
        // ts and sign are appended after signing. They are not part of the sorted parameters, only
        // of the fixed tail.
        return request.newBuilder()
            .url(url.newBuilder().addQueryParameter("ts", ts).addQueryParameter("sign", sign).build())
            .build()
    }

    /**
     * 处理表单post请求
     * @param request 源请求
     * @return 加签后的Request
     */
    private fun signPostRequest(request: Request): Request {
        var newRequest = request
        val formBody = request.body
        // JSON, multipart and other non-form bodies, or a missing body, leave the request
        // unchanged.
        if (formBody is FormBody) {
            //新的表单构造器
            val newFormBodyBuilder: FormBody.Builder = FormBody.Builder()
            val paramsMap: HashMap<String, String> = hashMapOf()
            val keyList: MutableList<String> = mutableListOf()
            for (i in 0 until formBody.size) {
                // With a duplicate form name, the map keeps the last value but keyList holds the
                // name twice. The signed string then repeats that pair using the last value.
                paramsMap[formBody.encodedName(i)] = formBody.encodedValue(i)
                keyList.add(formBody.encodedName(i))
                //重建原有的参数
                newFormBodyBuilder.addEncoded(
                    formBody.encodedName(i),
                    formBody.encodedValue(i)
                )
            }

            //添加apikey
            paramsMap["apikey"] = SettingsCache.apiKey
            // apikey is added to both the signing data and the rebuilt form, so the server sees
            // the value that was signed.
            keyList.add("apikey")
            newFormBodyBuilder.addEncoded(
                "apikey",
                SettingsCache.apiKey
            )

            //排序前的原list
            LogUtils.debugInfo("----排序前keyList:$keyList")
            //排序
            keyList.sort()
            //排序后的list
            LogUtils.debugInfo("----排序后keyList:$keyList")
            val sb = StringBuilder()
            //向StringBuilder中插入排序好后的参数
            for (i in keyList.indices) {
                // Values are kept URL-encoded in the form but may be decoded first for the
                // signature, depending on UrlEncoderUtils.hasUrlEncoded.
                var value: String = paramsMap[keyList[i]].toString()
                sb.append(keyList[i]).append("=")
                // The form keeps encoded values, but the signature uses the decoded text when
                // UrlEncoderUtils reports an encoding. For example, "a%20b" is signed as "a b".
                if (UrlEncoderUtils.hasUrlEncoded(value)) {
                    value = URLDecoder.decode(value, "UTF-8")
                }
                sb.append(value)
                sb.append("&")
            }
            //未加密的原始参数
            LogUtils.debugInfo("----未拼接参数：$sb")
            //当前的时间戳10位
            val ts: String = (System.currentTimeMillis() / 1000).toString()
            sb.apply {
                append("ts=")
                append(ts)
                append("&secretkey=")
                append(SettingsCache.secretKey)
            }
            //未加密的原始参数（不输出secretkey）
            LogUtils.debugInfo("----拼接后未加密的参数：${sb.removeSuffix(SettingsCache.secretKey)}")
            val sign: String = EncryptUtils.encryptMD5ToString(sb.toString()).uppercase(Locale.US)
            LogUtils.debugInfo("----加密后的数据：$sign")
            //构造新的POST
            val newFormBody: FormBody = newFormBodyBuilder.addEncoded("ts",ts).addEncoded("sign",sign).build()
            // post() swaps in the rebuilt body. All other headers and the URL carry over from the
            // original request.
            newRequest = request.newBuilder().post(newFormBody).build()
        }
        return newRequest
    }

}
