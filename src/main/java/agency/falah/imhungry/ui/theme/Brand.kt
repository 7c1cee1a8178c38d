/*
 * Wraps theme colors in SolidColor brushes for APIs that take a Brush.
 */
package agency.falah.imhungry.ui.theme

import androidx.compose.ui.graphics.SolidColor

object Brand {
    val gradient = SolidColor(Coral)
    val gradientSoft = SolidColor(Coral.copy(alpha = 0.14f))
    val pageBackground = SolidColor(BgTop)
}
