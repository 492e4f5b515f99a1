// Stand-in for RxDownload4's helpers (not served); e() is the short name some callers use.
package zlc.season.rxdownload4.utils

fun String.getFileNameFromUrl(): String = substringBefore('?').substringAfterLast('/')

fun String.e(): String = getFileNameFromUrl()
