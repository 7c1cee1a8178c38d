/*
 * Value holder for one suggestion; name and category_slug default to empty strings when omitted.
 */
package agency.falah.imhungry.data

data class Suggestion(val id: Int, val name: String = "", val category_slug: String = "")
