/*
 * Maps a Chinese province-level region name to its one-character abbreviation and passes any
 * unrecognised name through unchanged.
 */
package com.selsarex.ttfly.util

object ProvinceAbbreviator {
    fun abbreviate(province: String): String {
        if (province.isNotEmpty()) {
            // Only exact names match, either the short form or the form with its 省, 市, 自治区 or
            // 特别行政区 suffix. "广东省" gives "粤", but " 广东" with a leading space, or any unknown name,
            // is returned as given.
            when (province) {
                "北京", "北京市" -> return "京"
                "天津", "天津市" -> return "津"
                "上海", "上海市" -> return "沪"
                "重庆", "重庆市" -> return "渝"
                "河北", "河北省" -> return "冀"
                "山西", "山西省" -> return "晋"
                "辽宁", "辽宁省" -> return "辽"
                "吉林", "吉林省" -> return "吉"
                "黑龙江", "黑龙江省" -> return "黑"
                "江苏", "江苏省" -> return "苏"
                "浙江", "浙江省" -> return "浙"
                "安徽", "安徽省" -> return "皖"
                "福建", "福建省" -> return "闽"
                "江西", "江西省" -> return "赣"
                "山东", "山东省" -> return "鲁"
                "河南", "河南省" -> return "豫"
                "湖北", "湖北省" -> return "鄂"
                "湖南", "湖南省" -> return "湘"
                "广东", "广东省" -> return "粤"
                "海南", "海南省" -> return "琼"
                "四川", "四川省" -> return "川"
                "贵州", "贵州省" -> return "贵"
                "云南", "云南省" -> return "云"
                "陕西", "陕西省" -> return "陕"
                "甘肃", "甘肃省" -> return "甘"
                "青海", "青海省" -> return "青"
                "台湾", "台湾省" -> return "台"
                "内蒙古", "内蒙古自治区" -> return "蒙"
                "广西", "广西壮族自治区" -> return "桂"
                "西藏", "西藏自治区" -> return "藏"
                "宁夏", "宁夏回族自治区" -> return "宁"
                "新疆", "新疆维吾尔自治区" -> return "新"
                "香港", "香港特别行政区" -> return "港"
                "澳门","澳门特别行政区" -> return "澳"
                else -> return province
            }
        }
        // Only empty input reaches here, and it yields an empty string.
        return ""
    }
}
