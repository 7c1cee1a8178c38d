/*
 * Supported app languages with code and label; both lookups fall back to DE.
 */
package agency.falah.imhungry.ui.i18n

import java.util.Locale

/** Unterstützte App-Sprachen. */
enum class AppLang(val code: String, val label: String) {
    EN("en", "English"), DE("de", "Deutsch"), FR("fr", "Français");
    companion object {
        /**
         * Matching ignores case, so "EN" gives EN, while null or "es" gives DE.
         */
        fun fromCode(code: String?): AppLang =
            entries.firstOrNull { it.code.equals(code, ignoreCase = true) } ?: DE
        fun system(): AppLang = when (Locale.getDefault().language.lowercase()) {
            "fr" -> FR; "en" -> EN; else -> DE
        }
    }
}
