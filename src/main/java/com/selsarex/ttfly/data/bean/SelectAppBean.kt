/*
 * Describes one selectable app entry: a name, icon bytes, package_ame and a checked flag. Equality
 * and hashing are written by hand so the icon array is compared by content.
 */
package com.selsarex.ttfly.data.bean

import java.io.Serializable

data class SelectAppBean(
    var appName: String? = null,
    var appIcon: ByteArray? = null,
    var package_ame: String? = null,
    var isChecked: Boolean = false
) : Serializable {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SelectAppBean

        if (appName != other.appName) return false
        // Arrays compare by reference by default. contentEquals makes two beans with identical
        // icon bytes equal, and a null icon only equals another null icon.
        if (appIcon != null) {
            if (other.appIcon == null) return false
            if (!appIcon.contentEquals(other.appIcon!!)) return false
        } else if (other.appIcon != null) return false
        if (package_ame != other.package_ame) return false
        // Because isChecked takes part in both equals and hashCode, toggling it changes equality
        // and the hash.
        if (isChecked != other.isChecked) return false

        return true
    }

    override fun hashCode(): Int {
        // Kotlin's hashCode on a nullable value gives 0 for null, so a missing appName or
        // package_ame does not throw.
        var result = appName.hashCode()
        result = 31 * result + (appIcon?.contentHashCode() ?: 0)
        result = 31 * result + package_ame.hashCode()
        result = 31 * result + isChecked.hashCode()
        return result
    }
}
