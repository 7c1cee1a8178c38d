package agency.falah.imhungry

import agency.falah.imhungry.data.Updater

import android.content.Context

internal suspend fun AppViewModel.checkForUpdateInfo(context: Context) {
    val info = Updater.check(context) ?: return   // no update available
    // Stored before downloading, so the info shows even with auto-update off.
    updateInfo = info
    if (autoUpdate) downloadUpdate(context)       // download right away when auto-update is on
}
