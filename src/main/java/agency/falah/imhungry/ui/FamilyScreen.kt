package agency.falah.imhungry.ui

import agency.falah.imhungry.AppViewModel
import agency.falah.imhungry.ui.i18n.t
import agency.falah.imhungry.ui.theme.Brand
import agency.falah.imhungry.ui.theme.Coral
import agency.falah.imhungry.ui.theme.Muted
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** The user's households with their member counts, or the empty state with create and join. */
@Composable
fun FamilyScreen(vm: AppViewModel, onBack: () -> Unit, openGroup: (Int) -> Unit, onCreate: () -> Unit, onJoin: () -> Unit) {
    LaunchedEffect(Unit) { vm.loadFamilies() }
    FamilyPage(t("family.household_fallback"), onBack) {
        if (vm.families.isEmpty()) {
            Icon(Icons.Default.Groups, null, tint = Coral, modifier = Modifier.size(56.dp).align(Alignment.CenterHorizontally))
            Spacer(Modifier.height(12.dp))
            Text(
                t("family.empty_title"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onBackground, modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(6.dp))
            Text(t("family.empty_subtitle"), color = Muted, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(24.dp))
            FamilyOptionCard(Icons.Default.Add, t("family.create"), t("family.create_subtitle"), onCreate)
            Spacer(Modifier.height(12.dp))
            FamilyOptionCard(Icons.Default.GroupAdd, t("family.join_with_code"), t("family.join_subtitle"), onJoin)
        } else {
            vm.families.forEach { f ->
                val n = f.members.orEmpty().size
                FamilyOptionCard(Icons.Default.Groups, f.name, t(if (n == 1) "family.members_one" else "family.members_other", n)) { openGroup(f.id) }
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}

/** A family screen's frame: background, system bar insets, back button with [title], scrolling body. */
@Composable
internal fun FamilyPage(title: String, onBack: () -> Unit, body: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().background(Brand.pageBackground).systemBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(8.dp, 12.dp, 8.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
            GlassIconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, t("common.back"), tint = MaterialTheme.colorScheme.onBackground)
            }
            Spacer(Modifier.width(8.dp))
            Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.ExtraBold, color = MaterialTheme.colorScheme.onBackground)
        }
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp), content = body)
    }
}

/** A tappable card: round icon, title and subtitle, arrow. */
@Composable
internal fun FamilyOptionCard(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Box(Modifier.size(44.dp).clip(CircleShape).background(Coral.copy(alpha = 0.15f)), contentAlignment = Alignment.Center) {
            Icon(icon, null, tint = Coral)
        }
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
            Text(subtitle, color = Muted, style = MaterialTheme.typography.bodySmall)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = Muted)
    }
}
