/*
 * Keeps the login token, an avatar and other keyed values in a private SharedPreferences file, and
 * writes downscaled JPEGs to the app's files directory. init must run first: until then prefs and
 * appContext are null, so writes are silently dropped, reads return null or the default, and image
 * methods return null. The avatar is tracked only by a stored file path, which clear removes along
 * with the file.
 */
package agency.falah.imhungry.data

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream

/** Bejelentkezési token tárolása (SharedPreferences) egyszerűen. */
object Session {
    private const val PREF = "imhungry_prefs"
    private const val KEY_TOKEN = "token"

    var token: String? = null
        private set

    private var prefs: SharedPreferences? = null
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
        prefs = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // Restores a previously saved token, so the login survives an app restart.
        token = prefs?.getString(KEY_TOKEN, null)
    }

    fun save(newToken: String?) {
        token = newToken
        // apply writes asynchronously; a null value removes the stored key, so save(null) logs
        // out.
        prefs?.edit()?.putString(KEY_TOKEN, newToken)?.apply()
    }

    fun clear() {
        save(null)
        clearAvatar()
    }

    // ---- Profilkép (kicsinyített JPEG a filesDir-ben) ----
    private const val KEY_AVATAR = "avatar_path"

    /** Kicsinyíti (max 512 px) és menti a nyers képbájtokból; visszaadja a base64 JPEG-et. */
    fun saveAvatarFromBytes(raw: ByteArray): String? {
        val ctx = appContext ?: return null
        return try {
            // Undecodable bytes give a null bitmap and end the function with null, leaving any
            // existing avatar untouched.
            val bmp = BitmapFactory.decodeByteArray(raw, 0, raw.size) ?: return null
            val max = 512f
            // Caps the longer side at 512: 2048x1024 gets scale 0.25 and becomes 512x256, while
            // 300x200 keeps scale 1.
            val scale = minOf(1f, max / maxOf(bmp.width, bmp.height))
            val scaled = if (scale < 1f)
                Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt(), (bmp.height * scale).toInt(), true)
            else bmp
            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
            val bytes = out.toByteArray()
            // The old file is removed only once the new JPEG is encoded; a failed delete is
            // ignored.
            avatarPath()?.let { runCatching { java.io.File(it).delete() } } // előző törlése
            val file = java.io.File(ctx.filesDir, "avatar_${System.currentTimeMillis()}.jpg")
            file.writeBytes(bytes)
            prefs?.edit()?.putString(KEY_AVATAR, file.absolutePath)?.apply()
            Base64.encodeToString(bytes, Base64.NO_WRAP)
        } catch (e: Exception) { null }
    }

    /**
     * Yields null when the recorded file is gone, so callers never get a path to a missing file.
     */
    fun avatarPath(): String? = prefs?.getString(KEY_AVATAR, null)?.let { p ->
        if (java.io.File(p).exists()) p else null
    }

    /** Általános képkicsinyítő (max méretre, JPEG), visszaadja az elmentett file abszolút útvonalát. */
    fun saveScaledImage(raw: ByteArray, prefix: String = "img", max: Int = 640): String? {
        val ctx = appContext ?: return null
        return try {
            val bmp = BitmapFactory.decodeByteArray(raw, 0, raw.size) ?: return null
            val scale = minOf(1f, max.toFloat() / maxOf(bmp.width, bmp.height))
            val scaled = if (scale < 1f)
                Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt(), (bmp.height * scale).toInt(), true)
            else bmp
            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
            // This path is neither stored nor cleaned up here; the caller owns the returned file.
            val file = java.io.File(ctx.filesDir, "${prefix}_${System.currentTimeMillis()}.jpg")
            file.writeBytes(out.toByteArray())
            file.absolutePath
        } catch (e: Exception) { null }
    }

    fun avatarBase64(): String? = avatarPath()?.let { p ->
        try { Base64.encodeToString(java.io.File(p).readBytes(), Base64.NO_WRAP) } catch (e: Exception) { null }
    }

    private fun clearAvatar() {
        avatarPath()?.let { runCatching { java.io.File(it).delete() } }
        prefs?.edit()?.remove(KEY_AVATAR)?.apply()
    }

    // Általános kulcs-érték segédek
    fun putString(key: String, value: String?) { prefs?.edit()?.putString(key, value)?.apply() }
    fun getString(key: String): String? = prefs?.getString(key, null)
    fun putBool(key: String, value: Boolean) { prefs?.edit()?.putBoolean(key, value)?.apply() }
    fun getBool(key: String, default: Boolean = false): Boolean = prefs?.getBoolean(key, default) ?: default

    /** Kiválasztott guid-ok mentése és betöltése kulcsonként. */
    fun saveSelection(key: String, guids: Set<String>) {
        // The sel_ prefix keeps selection keys apart from the other preference keys.
        prefs?.edit()?.putStringSet("sel_$key", guids)?.apply()
    }
    /**
     * Returns a separate copy of the stored set, or an empty set when nothing was saved.
     */
    fun loadSelection(key: String): Set<String> = prefs?.getStringSet("sel_$key", null)?.toSet() ?: emptySet()
}
