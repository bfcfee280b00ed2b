/*
 * Holds a version number with value equality over all four fields. The constructor is private, so
 * the only instance is the shared companion one built from the constructor defaults.
 */
package jp.obvanex.sdk.android.v2

class Version private constructor(
    val major: Int = 2,
    val minor: Int = 0,
    val patch: Int = 4,
    val preRelease: String = ""
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Version) return false
        if (major != other.major) return false
        if (minor != other.minor) return false
        if (patch != other.patch) return false
        return preRelease == other.preRelease
    }

    /**
     * Folds the fields with multiplier 31, so versions that are equal under equals also hash the
     * same.
     */
    override fun hashCode(): Int =
        ((major.hashCode() * 31 + minor.hashCode()) * 31 + patch.hashCode()) * 31 + preRelease.hashCode()

    /**
     * An empty preRelease adds nothing; otherwise a hyphen goes before it, e.g. 2.0.4 or
     * 2.0.4-beta.
     */
    override fun toString(): String =
        String.format("%s.%s.%s%s", major, minor, patch,
                if(preRelease == "") preRelease else "-" + preRelease)

    companion object {
        @JvmStatic
        val zero = Version()
    }
}
