package agency.falah.imhungry

import agency.falah.imhungry.data.ApiClient
import agency.falah.imhungry.data.Session

/** Define o avatar (base64). Resiliente: se falhar, marca pendência. */
suspend fun AppViewModel.setAvatar(b64: String) {
    try {
        ApiClient.service.updateProfile(body = mapOf("avatar" to b64))
        // Cleared only once the upload returns; any exception sets it true instead.
        Session.putBool("pending_avatar", false)
    } catch (_: Exception) { Session.putBool("pending_avatar", true) }
}
