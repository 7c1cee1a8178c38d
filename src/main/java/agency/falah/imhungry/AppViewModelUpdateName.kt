package agency.falah.imhungry

import agency.falah.imhungry.data.ApiClient
import agency.falah.imhungry.data.Session

/** Atualiza o nome do perfil. Resiliente: se falhar, marca pendência (Session.pending_name) e não quebra. */
suspend fun AppViewModel.updateName(n: String) {
    try {
        val r = ApiClient.service.updateProfile(body = mapOf("name" to n))
        if (r.ok) {
            // Prefers the server's user; without one, copies the cached user with the new name,
            // staying null if none.
            user = r.user ?: user?.copy(name = n)
            cacheUser()
            Session.putString("pending_name", null)
        } else Session.putString("pending_name", n)
    } catch (_: Exception) { Session.putString("pending_name", n) }
}
