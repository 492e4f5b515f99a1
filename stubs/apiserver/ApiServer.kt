// Stand-in for the app's API server (it cannot be had here): a small working replacement that
// keeps accounts, captcha and SMS codes, tokens, plans, orders, lines, notices, devices, invites
// and identity checks in memory, answers the app's form POSTs on loopback and checks each
// request's signature the way SignatureInterceptor makes it. Payments and identity checks are
// services it cannot run: an order is paid, or an identity certified, only by a test's own call.
package apiserver

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import kotlin.random.Random

class ApiServer {
    class Account(val id: String, val mobile: String, var password: String, val inviteCode: String, val invitedBy: String?) {
        var token = ""
        var expiration = now() + REG_GIVE_MIN * 60L
        var maxonline = 1
        var certified = false
        var realname: String? = null
        var sfz: String? = null
        var lastRecharge = ""
        val createtime = now().toString()
        val devices = mutableListOf<Map<String, String>>()
    }

    class Order(val orderno: String, val account: Account, val pack: Map<String, String>, val num: Int, val renew: Int, val payType: String) {
        val createtime = now()
        var paid = false
        var paidAt = 0L
    }

    private val gson = Gson()
    private val ids = AtomicInteger(1000)
    private lateinit var http: HttpServer
    lateinit var url: String
        private set

    /** apikey -> secretkey: the pair the app ships with. */
    val keys = mutableMapOf("YOUR_API_KEY" to "YOUR_SECRET_KEY")
    val accounts = LinkedHashMap<String, Account>()
    val orders = LinkedHashMap<String, Order>()
    val notices = mutableListOf<Map<String, String>>()
    var version = "1.2.2.3"
    var serverJsonVersion = "1"
    /** While false the API answers 503, as a server that is down. */
    var available = true
    /** Lines need a certified identity when this is on (code -27). */
    var requireCertification = false
    var lastCaptcha = ""
        private set
    val smsCodes = mutableMapOf<String, String>()
    private val certifyRequests = mutableMapOf<String, Account>()
    val packages = listOf(
        pack("1", "30.00", "月卡", 720, "1"), pack("2", "80.00", "季卡", 2160, "2"), pack("3", "300.00", "年卡", 8760, "3")
    )
    /** Regions with their lines; a line's address is this machine, so a latency probe can reach it. */
    val regions = listOf("1" to "广东", "2" to "上海").map { (id, name) ->
        mapOf("id" to id, "areaname" to name, "prower" to "1",
            "son" to (1..2).map { n -> mapOf("id" to "$id$n", "areaname" to "$name$n", "prower" to "1", "parentid" to id,
                "server_count" to "2", "isChecked" to false, "ispName" to "电信", "status" to "1") })
    }

    /** Games a line can be chosen for. */
    val games = listOf("1" to "星际远征", "2" to "极速狂飙", "3" to "星际争霸赛").map { (id, name) -> mapOf("id" to id, "gameName" to name) }

    fun start(): ApiServer {
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext("/") { ex -> ex.use { handle(it) } }
        http.start()
        url = "http://127.0.0.1:${http.address.port}/"
        return this
    }

    fun stop() = http.stop(0)

    /** A test's own call: the payment service reports the order paid. */
    fun payOrder(orderno: String) {
        val order = orders.getValue(orderno)
        if (order.paid) return
        order.paid = true
        order.paidAt = now()
        val (expiration, count) = priced(order.account, order.pack, order.num, order.renew == 1)
        order.account.expiration = expiration
        order.account.maxonline = count
        order.account.lastRecharge = now().toString()
    }

    /** A test's own call: the identity service certifies the person behind a certify id. */
    fun certify(certifyId: String) {
        certifyRequests.getValue(certifyId).certified = true
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trimStart('/')
        val (type, body) = when {
            path == "captcha" -> "image/png" to captcha()
            path == "servers.json" -> "application/json" to gson.toJson(regions).toByteArray()
            path == "client.json" -> "application/json" to CLIENT_CONFIG.toByteArray()
            path.startsWith("download/") -> "application/octet-stream" to ByteArray(64 * 1024) { it.toByte() }
            path.startsWith("page/") -> "text/html" to "<html><body><h1>${path.substringAfter('/')}</h1></body></html>".toByteArray()
            path.startsWith("api") && !available -> "text/plain" to ByteArray(0)
            path.startsWith("api") -> "application/json" to gson.toJson(api(path, form(ex))).toByteArray()
            else -> "text/plain" to ByteArray(0)
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(if (!available) 503 else if (body.isEmpty()) 404 else 200, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.write(body)
    }

    private fun form(ex: HttpExchange): Map<String, String> =
        String(ex.requestBody.readBytes()).split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    /** The sign is MD5 of "k=v&" for each field but ts and sign, sorted by name, then "ts=..&secretkey=..". */
    fun signOf(fields: Map<String, String>, secret: String): String {
        val text = fields.filterKeys { it != "ts" && it != "sign" }.toSortedMap().entries
            .joinToString("") { "${it.key}=${it.value}&" } + "ts=${fields["ts"]}&secretkey=$secret"
        return MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02X".format(it) }
    }

    @Synchronized
    private fun api(path: String, f: Map<String, String>): Map<String, Any?> {
        val secret = keys[f["apikey"]] ?: return fail(-1, "apikey错误")
        if (f["sign"] != signOf(f, secret)) return fail(-1, "签名错误")
        return when (val act = f["act"] ?: path.substringAfter("api/", "")) {
            "base" -> ok(baseInfo())
            "getver" -> ok(mapOf("id" to "1", "device" to f["platform"], "ver" to version, "server_ver" to serverJsonVersion,
                "server_url" to url + "servers.json", "download_url" to url + "download/ttfly.apk"))
            "sendsms" -> sendSms(f.v("mobile"), f.v("vcode"))
            "reg" -> register(f)
            "login" -> login(f.v("username"), f.v("password"), f.v("deviceid"))
            "findpass" -> findPassword(f)
            "notice" -> ok(notices)
            "package" -> ok(packages)
            "gamelist" -> ok(games)
            // the app asks with the certify id alone
            "querycertifystatus" -> if (certifyRequests[f["certifyid"]]?.certified == true) ok(null) else fail(-3, "实名认证未通过")
            else -> {
                val account = accounts.values.firstOrNull { it.token.isNotEmpty() && it.token == f["token"] }
                    ?: return fail(-2, "登录已失效，请重新登录")
                userAction(act, account, f)
            }
        }
    }

    private fun userAction(act: String, a: Account, f: Map<String, String>): Map<String, Any?> = when (act) {
        "getinfo" -> ok(userInfo(a))
        "getonline" -> ok(a.devices)
        "gettg" -> ok(mapOf("count" to accounts.values.count { it.invitedBy == a.inviteCode }.toString(), "give_min" to TG_GIVE_MIN.toString()))
        "getline" -> when {
            a.expiration < now() -> fail(-4, "您的套餐已过期，请购买套餐")
            requireCertification && !a.certified -> fail(-27, "请先完成实名认证")
            else -> lines(f.v("aid"), f.v("num").toIntOrNull() ?: 1)
        }
        "selectgame" -> games.firstOrNull { it["id"] == f["gameid"] }?.let { ok(mapOf("gameId" to it["id"], "gameName" to it["gameName"])) }
            ?: fail(-3, "游戏不存在")
        "getcertifyurl" -> certifyUrl(a, f)
        "calculate" -> calculate(a, f)
        "createorder" -> createOrder(a, f)
        "queryorder" -> orders[f["orderno"]]?.let { if (it.paid) ok(null) else fail(-3, "订单未支付") } ?: fail(-3, "订单不存在")
        "getrechargelog" -> rechargeLog(a, f.v("page").toIntOrNull() ?: 1, f.v("size").toIntOrNull() ?: -1)
        else -> fail(-3, "未知请求")
    }

    private fun baseInfo() = mapOf(
        "softname" to "ttfly", "services_clause" to url + "page/terms", "privacy_clause" to url + "page/privacy",
        "aboutus" to url + "page/about", "help" to url + "page/help", "sharetxt" to "邀请好友注册，双方都得时长，邀请码：{code}",
        "shareremark" to "好友用你的邀请码注册后，你得 $TG_GIVE_MIN 分钟", "reg_give_min" to REG_GIVE_MIN.toString(),
        "tuiguang_give_min" to TG_GIVE_MIN.toString(), "reg_maxonline" to 1, "des_key" to "", "img_verify_code" to url + "captcha",
        "copyright" to "ttfly", "client_conf" to url + "client.json", "purchase" to url + "page/purchase"
    )

    private fun captcha(): ByteArray {
        lastCaptcha = (1..4).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[Random.nextInt(32)] }.joinToString("")
        val image = BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB)
        with(image.createGraphics()) {
            color = Color.WHITE
            fillRect(0, 0, 120, 40)
            color = Color.DARK_GRAY
            font = Font(Font.MONOSPACED, Font.BOLD, 28)
            drawString(lastCaptcha, 12, 30)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun sendSms(mobile: String, vcode: String): Map<String, Any?> {
        if (!MOBILE.matches(mobile)) return fail(-3, "手机号格式错误")
        if (lastCaptcha.isEmpty() || !vcode.equals(lastCaptcha, true)) return fail(-3, "图形验证码错误")
        lastCaptcha = ""
        smsCodes[mobile] = (100000 + Random.nextInt(900000)).toString()
        return ok(null)
    }

    private fun checkSms(mobile: String, code: String) = code.isNotEmpty() && smsCodes[mobile] == code

    private fun register(f: Map<String, String>): Map<String, Any?> {
        val mobile = f.v("mobile")
        return when {
            accounts.containsKey(mobile) -> fail(-17, "该手机号已注册")
            !checkSms(mobile, f.v("code")) -> fail(-3, "短信验证码错误")
            f.v("password").length < 6 || f.v("password") != f.v("r_password") -> fail(-3, "两次密码不一致")
            else -> {
                val inviter = accounts.values.firstOrNull { it.inviteCode == f["tjcode"] }
                inviter?.let { it.expiration = maxOf(it.expiration, now()) + TG_GIVE_MIN * 60L }
                accounts[mobile] = Account(ids.incrementAndGet().toString(), mobile, f.v("password"),
                    "T" + ids.incrementAndGet(), inviter?.inviteCode)
                smsCodes.remove(mobile)
                ok(null)
            }
        }
    }

    private fun login(username: String, password: String, deviceId: String): Map<String, Any?> {
        val a = accounts[username]?.takeIf { it.password == password } ?: return fail(-8, "手机号或密码错误")
        a.token = "tk" + Random.nextLong().toULong().toString(16)
        a.devices.removeAll { it["nasid"] == deviceId }
        a.devices.add(mapOf("nasid" to deviceId, "acctstarttime" to java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(java.util.Date()),
            "clientip" to "127.0.0.1", "nasname" to "Android"))
        return ok(userInfo(a))
    }

    private fun findPassword(f: Map<String, String>): Map<String, Any?> {
        val a = accounts[f.v("username")] ?: return fail(-3, "该手机号未注册")
        return when {
            !checkSms(a.mobile, f.v("code")) -> fail(-3, "短信验证码错误")
            f.v("password").length < 6 || f.v("password") != f.v("r_password") -> fail(-3, "两次密码不一致")
            else -> { a.password = f.v("password"); a.token = ""; smsCodes.remove(a.mobile); ok(null) }
        }
    }

    private fun userInfo(a: Account) = mapOf(
        "id" to a.id, "username" to a.mobile, "status" to "1", "tel" to a.mobile, "code" to a.inviteCode, "token" to a.token,
        "money" to "0", "createtime" to a.createtime, "maxonline" to a.maxonline.toString(), "lastrechargetime" to a.lastRecharge,
        "expiration" to a.expiration.toString(), "linkuser" to "u" + a.id, "linkpass" to "p" + a.id.reversed(),
        "certification" to if (a.certified) "1" else "0", "realname" to a.realname, "sfz" to a.sfz,
        "isExpired" to if (a.expiration < now()) "1" else "0", "contact" to "客服QQ: 10000",
        "tuijian" to (accounts.values.firstOrNull { it.inviteCode == a.invitedBy }?.mobile ?: "")
    )

    private fun lines(aid: String, num: Int): Map<String, Any?> {
        val sons = regions.flatMap { r -> @Suppress("UNCHECKED_CAST") (r["son"] as List<Map<String, Any>>) }
        val chosen = sons.filter { aid.isEmpty() || aid == "0" || aid.split(',').contains(it["id"]) || aid == it["parentid"] }
        if (chosen.isEmpty()) return fail(-3, "线路不存在")
        return ok((0 until maxOf(1, num)).map { i ->
            val son = chosen[i % chosen.size]
            mapOf("id" to "${son["id"]}-${i + 1}", "name" to son["areaname"], "protocol" to "vmess", "address" to "127.0.0.1",
                "addressIgnore" to "", "linkuser" to "", "linkpass" to "", "port" to http.address.port.toString(),
                "key" to java.util.UUID.nameUUIDFromBytes("${son["id"]}".toByteArray()).toString(), "connectTime" to "")
        })
    }

    private fun certifyUrl(a: Account, f: Map<String, String>): Map<String, Any?> {
        if (f.v("realname").isEmpty() || f.v("cardnum").length != 18) return fail(-3, "姓名或身份证号错误")
        a.realname = f.v("realname")
        a.sfz = f.v("cardnum")
        val id = "cert" + ids.incrementAndGet()
        certifyRequests[id] = a
        return ok(mapOf("certify_id" to id, "url" to url + "page/certify?id=$id"))
    }

    private fun packOf(f: Map<String, String>) = packages.firstOrNull { it["id"] == f["pid"] }

    private fun calculate(a: Account, f: Map<String, String>): Map<String, Any?> {
        val p = packOf(f) ?: return fail(-3, "套餐不存在")
        val num = f.v("num").toIntOrNull()?.takeIf { it > 0 } ?: return fail(-3, "连接数错误")
        return ok(mapOf("old_surplus" to maxOf(0, a.expiration - now()), "new_expiration" to priced(a, p, num, f["renew"] == "1").first))
    }

    /**
     * The expiry and connection count that buying [num] connections of plan [p] gives, as the app shows them: an
     * expired plan starts over from now with [num]; a renewal keeps the count it names; otherwise the connections are
     * added to the current ones. The time left is re-priced onto a larger count, and the plan's hours are added.
     */
    private fun priced(a: Account, p: Map<String, String>, num: Int, renew: Boolean): Pair<Long, Int> {
        val surplus = maxOf(0, a.expiration - now())
        val count = if (surplus == 0L || renew) num else a.maxonline + num
        val base = if (count <= a.maxonline) maxOf(a.expiration, now()) else now() + surplus * a.maxonline / count
        return base + p.getValue("expireadd").toLong() * 3600 to count
    }

    private fun createOrder(a: Account, f: Map<String, String>): Map<String, Any?> {
        val p = packOf(f) ?: return fail(-3, "套餐不存在")
        val payType = f.v("paytype").takeIf { it == "alipay" || it == "wxpay" } ?: return fail(-3, "支付方式错误")
        val order = Order("NO" + System.currentTimeMillis() + ids.incrementAndGet(), a, p, f.v("num").toIntOrNull() ?: 1,
            f.v("renew").toIntOrNull() ?: 0, payType)
        orders[order.orderno] = order
        val total = p.getValue("money").toBigDecimal() * order.num.toBigDecimal()
        return ok(mapOf("orderno" to order.orderno, "createtime" to order.createtime.toString(),
            "alipay" to if (payType == "alipay") "out_trade_no=${order.orderno}&total_amount=$total&subject=${p["name"]}" else "",
            "wxpay" to if (payType == "wxpay") mapOf("appId" to "wx_app", "partnerId" to "1900000000", "prepayId" to "wx" + order.orderno,
                "packageValue" to "Sign=WXPay", "nonceStr" to order.orderno.takeLast(8), "timeStamp" to now().toString(), "sign" to "") else null))
    }

    private fun rechargeLog(a: Account, page: Int, size: Int): Map<String, Any?> {
        val mine = orders.values.filter { it.account === a }.reversed()
        val perPage = if (size > 0) size else 10
        val rows = mine.drop((page - 1) * perPage).take(perPage).map {
            mapOf("id" to it.orderno.takeLast(6), "uid" to a.id, "money" to (it.pack.getValue("money").toBigDecimal() * it.num.toBigDecimal()).toString(),
                "channel" to it.payType, "orderno" to it.orderno, "createtime" to it.createtime.toString(),
                "rechargetime" to if (it.paid) it.paidAt.toString() else "", "status" to if (it.paid) "2" else "0",
                "remask" to it.pack["name"], "remask1" to "", "username" to a.mobile, "operator" to "",
                "payno" to if (it.paid) "P" + it.orderno else "", "packageid" to it.pack["id"], "maxonline" to it.num.toString(),
                "buystatus" to if (it.paid) "1" else "0")
        }
        return ok(mapOf("total" to mine.size.toString(), "page_count" to ((mine.size + perPage - 1) / perPage).toString(), "data" to rows))
    }

    private fun Map<String, String>.v(key: String) = this[key] ?: ""

    companion object {
        const val REG_GIVE_MIN = 60
        const val TG_GIVE_MIN = 1440
        private val MOBILE = Regex("1[3-9]\\d{9}")
        /** A client configuration in the shape the tunnel reads; the line's address and id are filled in by the app. */
        const val CLIENT_CONFIG = """{"log":{"loglevel":"warning"},"inbounds":[{"port":10808,"protocol":"socks","settings":{"udp":true}}],""" +
            """"outbounds":[{"tag":"proxy","protocol":"vmess","settings":{"vnext":[{"address":"","port":0,"users":[{"id":"","alterId":0}]}]}},""" +
            """{"tag":"direct","protocol":"freedom","settings":{}}],"routing":{"domainStrategy":"IPIfNonMatch","rules":[]}}"""

        fun now() = System.currentTimeMillis() / 1000

        private fun ok(data: Any?) = mapOf("code" to 1, "msg" to "成功", "data" to data)

        private fun fail(code: Int, msg: String) = mapOf("code" to code, "msg" to msg, "data" to null)

        private fun pack(id: String, money: String, name: String, hours: Int, priority: String) = mapOf(
            "id" to id, "money" to money, "name" to name, "expireadd" to hours.toString(), "priority" to priority,
            "remask" to name, "isshow" to "1", "groupid" to "1", "maxonline" to "1", "discount" to if (id == "3") "1" else "0"
        )
    }
}
