package agency.falah.imhungry

import agency.falah.imhungry.data.ApiClient

/**
 * Sends the email verification token. Sets `info` on success and refreshes
 * the user; sets `error` on a non-OK response or a network failure.
 */
suspend fun AppViewModel.verifyEmailRequest(token: String) {
    try {
        val resp = ApiClient.service.verifyEmail(
            body = mapOf("token" to token),
        )
        if (resp.ok) {
            info = t("vm.info_email_verified")
            // The user is refreshed only after a confirmed verification, so a failed token leaves
            // the cached user unchanged.
            refreshUser()
        } else {
            // The server's own error text is shown when present, otherwise a generic message.
            error = resp.error ?: t("vm.err_verify_failed")
        }
    } catch (e: Exception) {
        error = t("common.network_error", e.message)
    }
}
