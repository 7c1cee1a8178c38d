package agency.falah.imhungry.ui

import agency.falah.imhungry.AppViewModel
import agency.falah.imhungry.data.CatalogProduct
import agency.falah.imhungry.data.CreateResponse
import agency.falah.imhungry.data.HouseholdCategory
import agency.falah.imhungry.data.Session
import agency.falah.imhungry.ui.i18n.I18n
import agency.falah.imhungry.ui.i18n.LocalAppLang
import agency.falah.imhungry.ui.i18n.t
import agency.falah.imhungry.ui.theme.Brand
import agency.falah.imhungry.ui.theme.Coral
import agency.falah.imhungry.ui.theme.Mint
import agency.falah.imhungry.ui.theme.Muted
import agency.falah.imhungry.ui.theme.SurfaceGlass
import agency.falah.imhungry.ui.theme.SurfaceGlassHi
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import sh.calvin.reorderable.ReorderableCollectionItemScope
import sh.calvin.reorderable.rememberReorderableLazyListState

/** Item ids of the household items still waiting for their translation. */
private val LocalPendingIds = compositionLocalOf { emptySet<Int>() }

/** The i18n key of the result message for a create answer. */
private fun resultKey(r: CreateResponse): String = when {
    r.queued == true -> "cat2.queued"
    r.merged == true -> "cat2.merged"
    r.reused == true -> "cat2.reused"
    r.created == true -> "cat2.created"
    else -> "cat2.added"
}

/**
 * Catalog v2: the household's categories (add from the taxonomy, drag to reorder, remove), adding
 * products (existing ones by suggestion, or new ones with an optional photo) and the household's
 * products grid with remove.
 */
@Composable
fun CatalogV2Screen(vm: AppViewModel, onBack: () -> Unit) {
    val lang = LocalAppLang.current
    val context = LocalContext.current
    var query by remember { mutableStateOf("") }
    var target by remember { mutableStateOf<String?>(null) }
    var note by remember { mutableStateOf<Pair<String, String>?>(null) }
    var reportOf by remember { mutableStateOf<Pair<Int?, String>?>(null) }
    var showPicker by remember { mutableStateOf(false) }
    var showCreate by remember { mutableStateOf(false) }
    val nameState = remember { mutableStateOf("") }
    val catState = remember { mutableStateOf<String?>(null) }
    val imageState = remember { mutableStateOf<String?>(null) }
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val bytes = uri?.let { context.contentResolver.openInputStream(it)?.use { s -> s.readBytes() } }
        if (bytes != null) imageState.value = Session.saveScaledImage(bytes, "v2item")
    }

    LaunchedEffect(Unit) {
        vm.lastCreated = null
        vm.loadTaxonomy(); vm.loadHouseholdCategories(); vm.loadHouseholdCatalog()
    }
    LaunchedEffect(vm.lastCreated) {
        val r = vm.lastCreated ?: return@LaunchedEffect
        note = resultKey(r) to r.name.orEmpty(); reportOf = r.item_id to r.name.orEmpty(); query = ""
    }
    val pending = vm.householdItems.filter { it.pending }.map { it.item_id }.toSet()
    // Pending items are shown as translating; ask the server to translate them now.
    LaunchedEffect(pending) { if (pending.isNotEmpty()) vm.flushTranslations() }

    val cats = remember(vm.householdCategories) { mutableStateListOf(*vm.householdCategories.toTypedArray()) }
    val picker = vm.pickerCategories()
    val targetSlug = target?.takeIf { s -> picker.any { it.slug == s } } ?: picker.firstOrNull()?.slug

    Column(Modifier.fillMaxSize().background(Brand.pageBackground).systemBarsPadding().padding(horizontal = 16.dp)) {
        Row(Modifier.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            GlassIconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, t("common.back"), tint = MaterialTheme.colorScheme.onBackground) }
            Spacer(Modifier.width(12.dp))
            Text(t("products.title"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.ExtraBold, color = MaterialTheme.colorScheme.onBackground)
        }
        ErrorBanner(vm.error, vm::clearError)

        SectionLabel(t("cat2.my_categories"))
        if (cats.isEmpty()) Hint(t("cat2.no_categories"))
        else CategoryList(vm, cats)
        TextButton({ showPicker = true }) { Text(t("cat2.add_category"), color = Coral, fontWeight = FontWeight.SemiBold) }

        SectionLabel(t("cat2.add_product_section"))
        if (picker.isEmpty()) Hint(t("cat2.pick_category_first"))
        else {
            CategoryChips(t("cat2.target_category"), picker, targetSlug) { target = it }
            OutlinedTextField(
                query, { query = it; vm.suggest(it) }, Modifier.fillMaxWidth().padding(top = 6.dp),
                placeholder = { Text(t("cat2.search_placeholder")) }, singleLine = true,
            )
            vm.suggestions.forEach { s ->
                ActionLine(s.name) {
                    vm.addExisting(s.id, targetSlug ?: return@ActionLine) {
                        note = "cat2.added" to s.name; reportOf = s.id to s.name
                        query = ""; vm.clearSuggestions()
                    }
                }
            }
            if (query.isNotBlank()) ActionLine(t("cat2.create_new", query.trim()), Coral) {
                nameState.value = query.trim(); catState.value = targetSlug; imageState.value = null
                showCreate = true
            }
        }
        note?.let { (key, name) ->
            Row(Modifier.fillMaxWidth().padding(top = 8.dp).clip(RoundedCornerShape(12.dp)).background(Brand.gradientSoft)
                .padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(t(key, name), color = Mint, modifier = Modifier.weight(1f))
                reportOf?.let { (id, term) ->
                    TextButton({ vm.reportTranslation(id, term, null); note = "cat2.reported" to ""; reportOf = null }) {
                        Text(t("cat2.report"), color = Muted)
                    }
                }
            }
        }

        SectionLabel(t("cat2.my_products"))
        val entries = remember(vm.catalog, lang) {
            vm.catalog.groupBy { it.category }.flatMap { (c, ps) -> listOf(GEntry.Head(I18n.category(c, lang))) + ps.map { GEntry.Prod(it) } }
        }
        if (entries.isEmpty()) Hint(t("cat2.no_products"))
        else CompositionLocalProvider(LocalPendingIds provides pending) {
            val content = ProductsTabItemContent(entries, vm)
            val key = ProductsTabKeyLambda({ (it as GEntry).key }, entries)
            LazyVerticalGrid(GridCells.Adaptive(104.dp), Modifier.weight(1f)) {
                items(
                    entries.size, key = { key(it)!! },
                    span = ProductsTabSpanLambda({ scope, e -> GridItemSpan(if (e is GEntry.Head) scope.maxLineSpan else 1) }, entries),
                    contentType = ProductsTabContentTypeLambda(ProductsTabNoContentType, entries),
                ) { with(content) { Content(it) } }
            }
        }
    }

    if (showPicker) TaxonomyDialog(vm) { showPicker = false }
    if (showCreate) AlertDialog(
        onDismissRequest = { showCreate = false },
        title = { Text(t("products.add_title"), fontWeight = FontWeight.Bold) },
        text = {
            Column {
                OutlinedTextField(nameState.value, { nameState.value = it }, label = { Text(t("products.name_label")) }, singleLine = true)
                Spacer(Modifier.size(8.dp))
                CategoryChips(t("cat2.pick_category"), picker, catState.value) { catState.value = it }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton({ pickImage.launch("image/*") }) {
                        Icon(Icons.Filled.Image, null, tint = Coral)
                        Spacer(Modifier.width(6.dp))
                        Text(t("common.pick_image"), color = Coral)
                    }
                    imageState.value?.let {
                        AsyncImage("file://$it", null, Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
                    }
                }
            }
        },
        confirmButton = { AddProductDialogContent(vm, { showCreate = false }, nameState, catState, imageState)() },
        dismissButton = { TextButton({ showCreate = false }) { Text(t("common.cancel")) } },
        containerColor = MaterialTheme.colorScheme.surface,
    )
}

/** The household's categories as a reorderable list; a drag saves the new order when it stops. */
@Composable
private fun CategoryList(vm: AppViewModel, cats: SnapshotStateList<HouseholdCategory>) {
    val listState = rememberLazyListState()
    val reorderState = rememberReorderableLazyListState(listState) { from, to -> cats.add(to.index, cats.removeAt(from.index)) }
    val item = CategoriesTabReorderableItem(cats, reorderState, vm, cats)
    val key = CategoriesTabKeyLambda({ (it as HouseholdCategory).slug }, cats)
    LazyColumn(Modifier.heightIn(max = 220.dp), listState) {
        items(cats.size, key = { key(it)!! }, contentType = CategoriesTabContentTypeLambda(CategoriesTabNoContentType, cats)) {
            with(item) { Content(it) }
        }
    }
}

/** One category row of the reorderable list. */
@Composable
fun ReorderableCollectionItemScope.CategoryContent(vm: AppViewModel, c: HouseholdCategory, cats: SnapshotStateList<HouseholdCategory>) {
    CategoryRowItem(vm, c, cats)(this, false)
}

/** Adds categories from the taxonomy: a whole group or single sub-categories, with a search. */
@Composable
private fun TaxonomyDialog(vm: AppViewModel, onDone: () -> Unit) {
    val lang = LocalAppLang.current
    var search by remember { mutableStateOf("") }
    val have = vm.householdCategories.map { it.slug }.toSet()
    val q = search.trim()
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text(t("cat2.add_category"), fontWeight = FontWeight.Bold) },
        text = {
            Column {
                OutlinedTextField(search, { search = it }, Modifier.fillMaxWidth(), placeholder = { Text(t("cat2.search_categories")) }, singleLine = true)
                if (vm.taxonomy.all { g -> g.children.all { it.slug in have } }) Hint(t("cat2.no_more_categories"))
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    vm.taxonomy.forEach { g ->
                        val subs = g.children.filter { it.slug !in have && (it.name.contains(q, true) || g.name.contains(q, true)) }
                        if (subs.isNotEmpty()) {
                            Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(I18n.category(g.name, lang), Modifier.weight(1f), fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                                TextButton({ vm.addHouseholdCategory(g.slug) }) { Text(t("cat2.whole_group"), color = Coral) }
                            }
                            subs.forEach { s -> ActionLine(I18n.category(s.name, lang)) { vm.addHouseholdCategory(s.slug) } }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onDone) { Text(t("cat2.done")) } },
        containerColor = MaterialTheme.colorScheme.surface,
    )
}

/** A labelled row of chips to choose one category by slug. */
@Composable
private fun CategoryChips(label: String, cats: List<HouseholdCategory>, selected: String?, onSelect: (String) -> Unit) {
    val lang = LocalAppLang.current
    Text(label, style = MaterialTheme.typography.labelSmall, color = Muted)
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        cats.forEach { c -> FilterChip(c.slug == selected, { onSelect(c.slug) }, { Text(I18n.category(c.name, lang)) }) }
    }
}

/**
 * A product tile: its picture (or a plain tile with its name), a remove button and, while its
 * translation is pending, a translating note.
 */
@Composable
fun ManageTileV2(p: CatalogProduct, onRemove: () -> Unit) {
    val name = p.displayName(LocalAppLang.current)
    Column(Modifier.padding(4.dp).semantics(mergeDescendants = true) {}) {
        Box(Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(14.dp)).background(SurfaceGlassHi), Alignment.Center) {
            if (p.hasImage) {
                AsyncImage(p.assetUri, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                Text(name, Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color.Black.copy(alpha = 0.5f)).padding(4.dp),
                    color = Color.White, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center, maxLines = 2)
            } else Text(name, Modifier.padding(8.dp), color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, maxLines = 3)
            Box(Modifier.align(Alignment.TopEnd).padding(4.dp).size(28.dp).clip(CircleShape).background(SurfaceGlass)
                .clickable(onClick = onRemove), Alignment.Center) {
                Icon(Icons.Filled.Close, t("cat2.remove"), tint = Coral, modifier = Modifier.size(16.dp))
            }
        }
        if (p.serverId in LocalPendingIds.current) Text(t("cat2.translating"), color = Mint, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun SectionLabel(text: String) {
    Text(text, Modifier.padding(top = 14.dp, bottom = 6.dp), style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold, color = Muted)
}

@Composable
private fun Hint(text: String) {
    Text(text, Modifier.padding(vertical = 6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** A tappable line of text (a suggestion, a sub-category, "create new"). */
@Composable
private fun ActionLine(text: String, color: Color = MaterialTheme.colorScheme.onSurface, onClick: () -> Unit) {
    Text(text, Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 10.dp), color = color)
}
