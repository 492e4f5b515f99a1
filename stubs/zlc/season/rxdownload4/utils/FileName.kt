// Stand-in for RxDownload4's helpers (not served).
package zlc.season.rxdownload4.utils

fun String.getFileNameFromUrl(): String = substringBefore('?').substringAfterLast('/')
