/*
 * Version record holding a Long code, a name and an APK URL; notes default to an empty string.
 */
package agency.falah.imhungry.data

data class UpdateInfo(
  val versionCode: Long,
  val versionName: String,
  val apkUrl: String,
  val notes: String = ""
)
