package agency.falah.imhungry.ui

import agency.falah.imhungry.ui.i18n.t
import agency.falah.imhungry.ui.theme.coral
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

// Full-width "New category" button item in the categories list; clicking it calls onAdd.
internal class CategoriesTabAddItem(private val onAdd: () -> Unit) {
    @Composable
    fun LazyItemScope.Content() {
        // Leaves a 10dp gap between the last category row and the button.
        Spacer(Modifier.height(10.dp))
        // Clip comes before background so the coral fill and click ripple get rounded corners.
        // Clickable comes before padding so the whole padded 14dp band takes taps.
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(coral).clickable { onAdd() }.padding(vertical = 14.dp),
            horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
        ) {
            // Null content description because the text beside the icon already names the action.
            Icon(Icons.Filled.Add, null, Modifier.size(20.dp), tint = Color.White)
            Spacer(Modifier.width(8.dp)); Text(t("products.new_category_button"), color = Color.White, fontWeight = FontWeight.Bold)
        }
    }
}
