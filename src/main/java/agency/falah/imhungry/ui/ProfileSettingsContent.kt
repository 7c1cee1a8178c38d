/*
 * Renders the language and About rows of the profile settings, reading the current language from
 * the view model and the installed version name from the context; tapping the language row hands
 * control to the caller's callback.
 */
package agency.falah.imhungry.ui

import agency.falah.imhungry.AppViewModel
import agency.falah.imhungry.data.Updater
import agency.falah.imhungry.ui.i18n.t
import android.content.Context
import androidx.compose.runtime.Composable

/**
 * Language row + About row.
 */
@Composable
fun ProfileSettingsContent(
    vm: AppViewModel,
    onOpenLanguage: () -> Unit,
    context: Context,
) {
    // When the app follows the system locale, the translated "language.system" text is appended in
    // parentheses to the language label.
    val langValue = if (vm.followingSystem) {
        "${vm.language.label} (${t("language.system")})"
    } else {
        vm.language.label
    }

    SettingsRow(
        label = t("profile.language"),
        value = langValue,
        onClick = onOpenLanguage,
    )
    SettingsDivider()
    // No onClick is passed here, unlike the language row above.
    SettingsRow(
        label = t("profile.about"),
        value = t("profile.about_version", Updater.installedVersionName(context)),
    )
}
