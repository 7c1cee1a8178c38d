/*
 * Renders a family's detail screen as one vertically scrolling column. The top bar holds a back
 * button that also cancels editing, then either the family name or an inline name editor, and, for
 * owners only, an edit/confirm toggle. Below it comes either a not-found message or the family
 * body: the invite code with copy and QR actions, the member list, and a delete or leave button.
 * All UI state lives in MutableState holders passed in by the caller, so this class only reads and
 * flips them. Saving, the QR screen and the delete/leave confirmations are handed off to the view
 * model or to callbacks.
 */
package agency.falah.imhungry.ui

import agency.falah.imhungry.AppViewModel
import agency.falah.imhungry.data.Family
import agency.falah.imhungry.ui.i18n.t
import agency.falah.imhungry.ui.theme.Brand
import agency.falah.imhungry.ui.theme.Coral
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Holds no state of its own. editing and nameInput must be kept in step: every path that turns
 * editing on or off also resets nameInput, or waits for the rename callback.
 */
internal class FamilyDetailScreenContent(
    val family: Family?,
    val nameInput: MutableState<String>,
    val onBack: () -> Unit,
    val isOwner: Boolean,
    val viewModel: AppViewModel,
    val familyId: Int,
    val editing: MutableState<Boolean>,
    val onShowQr: (Int) -> Unit,
    val clipboard: ClipboardManager,
    val meId: Int?,
    val showDelete: MutableState<Boolean>,
    val showLeave: MutableState<Boolean>,
) {

    @Composable
    fun Content() {
    // Scrolls as a whole, so a long member list pushes the danger button further down instead of
    // clipping it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
    ) {
        // ---- top bar: back (left) + editable name + edit toggle (right) ------
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 8.dp, top = 12.dp, end = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Acts as cancel while editing and as back otherwise. Leaving edit mode never saves,
            // and onBack is not called in the same tap.
            GlassIconButton(
                onClick = {
                    if (editing.value) {
                        editing.value = false
                        // Drops the typed text so nameInput matches the displayed name again. An
                        // empty string is used only when family is null.
                        nameInput.value = family?.name ?: ""
                    } else onBack()
                },
            ) { Icon(if (editing.value) Icons.Default.Close else Icons.AutoMirrored.Filled.ArrowBack, null, tint = MaterialTheme.colorScheme.onBackground) }
            Spacer(Modifier.width(8.dp))
            // Editing needs a loaded family. If family is null while editing is still true, the
            // plain title is shown instead of the field.
            if (editing.value && family != null) {
                // weight(1f) lets the field take all width left over after the buttons, which
                // keeps the edit toggle pinned to the right edge.
                BasicTextField(
                    value = nameInput.value,
                    onValueChange = { nameInput.value = it },
                    textStyle = MaterialTheme.typography.titleLarge.copy(
                        fontWeight = FontWeight.ExtraBold, color = MaterialTheme.colorScheme.onBackground,
                    ),
                    singleLine = true,
                    cursorBrush = SolidColor(Coral),
                    modifier = Modifier.weight(1f),
                    decorationBox = { inner ->
                        Box(
                            Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .background(MaterialTheme.colorScheme.surface)
                                .border(1.5.dp, Coral, RoundedCornerShape(10.dp))
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                        ) { inner() }
                    },
                )
            } else {
                // Falls back to the translated household label when there is no family to name.
                Text(
                    text = family?.name ?: t("family.household_fallback"),
                    fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.onBackground,
                    modifier = Modifier.weight(1f),
                )
            }
            // Only an owner with a loaded family gets the toggle, so this is the only place in
            // this class that can start or confirm an edit.
            if (isOwner && family != null) {
                Spacer(Modifier.width(8.dp))
                GlassIconButton(
                    onClick = {
                        if (editing.value) {
                            // Input is trimmed before checking and sending, so "  Home " is saved
                            // as "Home". A blank or all-space name does nothing and leaves the
                            // editor open.
                            val name = nameInput.value.trim()
                            // Edit mode is cleared only from the callback given to renameFamily.
                            // The field stays open until the view model invokes it.
                            if (name.isNotEmpty()) viewModel.renameFamily(familyId, name) { editing.value = false }
                        } else {
                            // Seeds the field with the current name so editing starts from what is
                            // displayed.
                            editing.value = true; nameInput.value = family.name
                        }
                    },
                ) { Icon(if (editing.value) Icons.Default.Check else Icons.Default.Edit, null, tint = MaterialTheme.colorScheme.onBackground) }
            }
        }

        // Without a family, only the top bar and this message render. There is no invite card,
        // member list or danger button.
        if (family == null) {
            Text(t("family.not_found"), color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(16.dp))
        } else {
            Column(modifier = Modifier.padding(16.dp)) {
                // ---- Invite code card ----
                ErrorBanner(viewModel.error, onDismiss = viewModel::clearError)
                // The whole invite section, including its trailing 22dp spacer, is skipped when
                // invite_code is null. Members then start right below the banner.
                family.invite_code?.let { code ->
                    Text(
                        t("family.invite_code_label"),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(6.dp))
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(Brand.gradientSoft)
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            code,
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.ExtraBold,
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.weight(1f),
                        )
                        // Copies only the raw code text, without the label.
                        RoundNavButton(Icons.Default.ContentCopy, t("common.copy"), true, onClick = {
                            clipboard.setText(AnnotatedString(code))
                        })
                    }
                    Spacer(Modifier.height(12.dp))
                    // The whole row is the tap target. It passes the familyId constructor value,
                    // not an id read from family.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(Coral)
                            .clickable { onShowQr(familyId) }
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Default.QrCode2, null, tint = Color.White, modifier = Modifier.size(22.dp))
                        Spacer(Modifier.width(12.dp))
                        Text(
                            t("family.invite_via_qr"),
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.weight(1f),
                        )
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = Color.White)
                    }
                    Spacer(Modifier.height(22.dp))
                }

                // ---- Members ----
                val members = family.members.orEmpty()
                // members comes from family.members with null treated as empty, so the label count
                // is 0 rather than failing.
                Text(
                    t("family.members_label", members.size),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(8.dp))
                // 0.85 alpha lets the background show slightly through the member card.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(18.dp),
                    color = MaterialTheme.colorScheme.surface.copy(alpha = 0.85f),
                ) {
                    // meId may be null. It is passed through unchanged for MemberList to compare
                    // against.
                    MemberList(members = members, meId = meId)
                }

                Spacer(Modifier.height(26.dp))
                // Exactly one danger action appears: owners may delete, everyone else may leave.
                // The buttons only set a flag to true, and this class never resets it. Any
                // confirmation happens wherever that flag is observed.
                if (isOwner) {
                    DangerButton(
                        t("family.delete"),
                        onClick = { showDelete.value = true },
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else {
                    DangerButton(
                        t("family.leave"),
                        onClick = { showLeave.value = true },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // Bottom padding so the danger button is not flush with the screen edge once the
                // column is scrolled to its end.
                Spacer(Modifier.height(24.dp))
            }
        }
    }
    }
}
