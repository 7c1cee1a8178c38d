@file:JvmName("I18nKt")

package agency.falah.imhungry.ui.i18n

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** CompositionLocal für die aktive Sprache. */
val LocalAppLang: ProvidableCompositionLocal<AppLang> = staticCompositionLocalOf { AppLang.DE }

/** Übersetze einen i18n-Key in der aktiven Sprache. */
@Composable
fun t(key: String): String = I18n.get(key, LocalAppLang.current)

/** Übersetze mit Format-Argumenten ({0}, {1}, …). */
@Composable
fun t(key: String, vararg args: Any?): String {
    // Same substitution as I18n.format, with the language taken from LocalAppLang, e.g. "{0}
    // items" with 3 gives "3 items".
    var s = I18n.get(key, LocalAppLang.current)
    args.forEachIndexed { i, a -> s = s.replace("{$i}", a?.toString() ?: "") }
    return s
}
