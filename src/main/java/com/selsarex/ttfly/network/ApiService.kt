/*
 * Declares Retrofit suspend calls that each return the ApiResponse envelope. Most post a form to
 * the api path and pick the server action by the act value the caller passes, so one method can
 * reach several actions; three calls use their own paths and send no act. Calls that take a token
 * send it in each request, since the interface keeps no session.
 */
package com.selsarex.ttfly.network

import com.selsarex.ttfly.data.bean.ApiResponse
import com.selsarex.ttfly.data.bean.BaseInfoResponse
import com.selsarex.ttfly.data.bean.CalculateMoneyrResponse
import com.selsarex.ttfly.data.bean.CreateOrderResponse
import com.selsarex.ttfly.data.bean.GameListResponse
import com.selsarex.ttfly.data.bean.GameResponse
import com.selsarex.ttfly.data.bean.IpLinesDetailResponse
import com.selsarex.ttfly.data.bean.NoticeResponse
import com.selsarex.ttfly.data.bean.OnlineDeviceResponse
import com.selsarex.ttfly.data.bean.OrderBaseResponse
import com.selsarex.ttfly.data.bean.PackageListResponse
import com.selsarex.ttfly.data.bean.RecommendResponse
import com.selsarex.ttfly.data.bean.UserInfo
import com.selsarex.ttfly.data.bean.VerifyInfoResponse
import com.selsarex.ttfly.data.bean.VersionInfoResponse
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * 网络请求接口：每个请求都是表单 POST，第一个字段 act 是服务器端的动作名。
 */
interface ApiService {

    /**
     * The type argument of ApiResponse tells the converter how to parse data, here a single
     * BaseInfoResponse object.
     */
    @FormUrlEncoded
    @POST("api")
    suspend fun getBaseInfo(@Field("act") act: String): ApiResponse<BaseInfoResponse>

    /**
     * platform is chosen by the caller; nothing here fixes its value.
     */
    @FormUrlEncoded
    @POST("api")
    suspend fun getVersionInfo(@Field("act") act: String, @Field("platform") platform: String): ApiResponse<VersionInfoResponse>

    /**
     * Form fields travel in the POST body rather than the URL, so username and password stay out
     * of the query string.
     */
    @FormUrlEncoded
    @POST("api")
    suspend fun login(
        @Field("act") act: String, @Field("deviceid") deviceId: String,
        @Field("username") username: String, @Field("password") password: String
    ): ApiResponse<UserInfo>

    /**
     * ApiResponse<Any?> means only code and msg matter to callers; data may be null or of any
     * shape.
     */
    @FormUrlEncoded
    @POST("api")
    suspend fun register(
        @Field("act") act: String, @Field("mobile") mobile: String, @Field("password") password: String,
        @Field("r_password") rPassword: String, @Field("code") code: String, @Field("tjcode") tjCode: String
    ): ApiResponse<Any?>

    @FormUrlEncoded
    @POST("api")
    suspend fun getNotices(@Field("act") act: String): ApiResponse<ArrayList<NoticeResponse>>

    /**
     * The whole list comes back at once, with no page or size fields as getRechargeLog has.
     */
    @FormUrlEncoded
    @POST("api")
    suspend fun getOnlineDevices(@Field("act") act: String, @Field("token") token: String): ApiResponse<ArrayList<OnlineDeviceResponse>>

    /**
     * Differs from getUserInfo only by the extra from field sent alongside act and token.
     */
    @FormUrlEncoded
    @POST("api")
    suspend fun getUserInfoWithAct(
        @Field("act") act: String, @Field("token") token: String, @Field("from") from: String
    ): ApiResponse<UserInfo>

    @FormUrlEncoded
    @POST("api")
    suspend fun getUserInfo(@Field("act") act: String, @Field("token") token: String): ApiResponse<UserInfo>

    /**
     * Sends the name, card number, bizcode and platform with the token; queryCertifyStatus then
     * needs only act and a certifyid, with no token.
     */
    @FormUrlEncoded
    @POST("api")
    suspend fun getCertifyId(
        @Field("act") act: String, @Field("token") token: String, @Field("realname") realName: String,
        @Field("cardnum") cardNum: String, @Field("bizcode") bizCode: String, @Field("platform") platform: String
    ): ApiResponse<VerifyInfoResponse>

    @FormUrlEncoded
    @POST("api")
    suspend fun queryCertifyStatus(@Field("act") act: String, @Field("certifyid") certifyId: String): ApiResponse<Any?>

    /** 发送短信验证码，vcode 是图形验证码 */
    @FormUrlEncoded
    @POST("api")
    suspend fun requestSms(@Field("act") act: String, @Field("mobile") mobile: String, @Field("vcode") vcode: String): ApiResponse<Any?>

    /** 找回密码 */
    @FormUrlEncoded
    @POST("api")
    suspend fun findPassword(
        @Field("act") act: String, @Field("username") username: String, @Field("password") password: String,
        @Field("r_password") rPassword: String, @Field("code") code: String
    ): ApiResponse<Any?>

    @FormUrlEncoded
    @POST("api")
    suspend fun requestRecommend(@Field("act") act: String, @Field("token") token: String): ApiResponse<RecommendResponse>

    /**
     * Int fields such as num are sent as their decimal text in the form body.
     */
    @FormUrlEncoded
    @POST("api")
    suspend fun getLines(
        @Field("act") act: String, @Field("aid") aid: String, @Field("num") num: Int, @Field("token") token: String
    ): ApiResponse<ArrayList<IpLinesDetailResponse>>

    /** The game list */
    @FormUrlEncoded
    @POST("api")
    suspend fun getGameList(@Field("act") act: String): ApiResponse<ArrayList<GameListResponse>>

    /** Chooses a game */
    @FormUrlEncoded
    @POST("api")
    suspend fun selectGame(
        @Field("act") act: String, @Field("gameid") gameId: String, @Field("token") token: String
    ): ApiResponse<GameResponse>

    /** 充值记录，分页 */
    @FormUrlEncoded
    @POST("api")
    suspend fun getRechargeLog(
        @Field("act") act: String, @Field("token") token: String, @Field("page") page: Int, @Field("size") size: Int
    ): ApiResponse<OrderBaseResponse>

    /** 计算价格 */
    @FormUrlEncoded
    @POST("api")
    suspend fun calculateMoney(
        @Field("act") act: String, @Field("token") token: String, @Field("pid") pid: String,
        @Field("num") num: Int, @Field("renew") renew: Int
    ): ApiResponse<CalculateMoneyrResponse>

    /** 创建订单 */
    @FormUrlEncoded
    @POST("api")
    suspend fun createOrder(
        @Field("act") act: String, @Field("token") token: String, @Field("pid") pid: String,
        @Field("paytype") payType: String, @Field("num") num: Int, @Field("renew") renew: Int
    ): ApiResponse<CreateOrderResponse>

    /** 套餐列表 */
    @FormUrlEncoded
    @POST("api")
    suspend fun getPackageList(@Field("act") act: String): ApiResponse<ArrayList<PackageListResponse>>

    /** 查询订单 */
    @FormUrlEncoded
    @POST("api")
    suspend fun queryOrder(@Field("act") act: String, @Field("token") token: String, @Field("orderno") orderno: String): ApiResponse<Any?>

    /**
     * Overloads createOrder by its parameters: it posts to api/createorder with amount, paytype
     * and qr, sending no act, token or pid.
     */
    @FormUrlEncoded
    @POST("api/createorder")
    suspend fun createOrder(
        @Field("amount") amount: String, @Field("paytype") payType: String, @Field("qr") qr: Boolean
    ): ApiResponse<CreateOrderResponse>

    @POST("api/package")
    suspend fun getPackageList(): ApiResponse<ArrayList<PackageListResponse>>

    /**
     * Overload posting only orderno to api/queryorder; the api-path queryOrder also needs act and
     * token.
     */
    @FormUrlEncoded
    @POST("api/queryorder")
    suspend fun queryOrder(@Field("orderno") orderno: String): ApiResponse<Any?>
}
