/*
 * Draws the coral "new category" button at the end of the categories list and calls the supplied
 * onAdd callback when it is tapped. Content is an extension on LazyItemScope, so it can only be
 * called from inside a lazy list item. It puts a spacer above a centred row holding a white Add
 * icon and the translated label.
 */
package agency.falah.imhungry.ui

import agency.falah.imhungry.ui.i18n.t
import agency.falah.imhungry.ui.theme.Coral
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The trailing "new category" button of the categories list. */
internal class CategoriesTabAddItem(
    private val onAdd: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // This 10dp gap sits outside the clickable row, so tapping it does nothing.
        Spacer(Modifier.height(10.dp))
        // Modifier order matters here: clip comes before background and clickable, so both the
        // coral fill and the ripple get rounded corners. Clickable comes before padding, so the
        // 14dp padding is part of the tap area.
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Coral)
                .clickable(onClick = { onAdd() }).padding(vertical = 14.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null contentDescription marks the icon as decorative, so the text beside it labels
            // the button.
            Icon(Icons.Filled.Add, null, Modifier.size(20.dp), tint = Color.White)
            Spacer(Modifier.width(8.dp)); Text(t("products.new_category_button"), color = Color.White, fontWeight = FontWeight.Bold)
        }
    }
}
