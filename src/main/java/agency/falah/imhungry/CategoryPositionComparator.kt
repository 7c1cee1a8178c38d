/*
 * Sorts server categories by ascending position value.
 */
package agency.falah.imhungry

import agency.falah.imhungry.data.ServerCategory

class CategoryPositionComparator : Comparator<ServerCategory> {
    override fun compare(a: ServerCategory, b: ServerCategory) = compareValues(a.position, b.position)

}
