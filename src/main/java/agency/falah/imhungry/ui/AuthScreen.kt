package agency.falah.imhungry.ui

import agency.falah.imhungry.AppViewModel
import agency.falah.imhungry.data.Session
import agency.falah.imhungry.ui.i18n.t
import agency.falah.imhungry.ui.theme.Brand
import agency.falah.imhungry.ui.theme.Coral
import agency.falah.imhungry.ui.theme.Mint
import agency.falah.imhungry.ui.theme.Muted
import agency.falah.imhungry.ui.theme.SurfaceGlassHi
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.io.File

/** Sign in or sign up (name, email, password, optional profile picture); [onDone] once a session exists. */
@Composable
fun AuthScreen(vm: AppViewModel, onForgot: () -> Unit, onDone: () -> Unit) {
    val context = LocalContext.current
    var signUp by rememberSaveable { mutableStateOf(false) }
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var avatarB64 by remember { mutableStateOf<String?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val bytes = uri?.let { u -> context.contentResolver.openInputStream(u)?.use { it.readBytes() } }
        if (bytes != null) avatarB64 = Session.saveAvatarFromBytes(bytes)
    }
    AuthColumn(vm, if (signUp) t("auth.create_account_subtitle") else t("auth.welcome_back")) {
        if (signUp) {
            val path = avatarB64?.let { Session.avatarPath() }
            Box(
                Modifier.size(96.dp).clip(CircleShape).background(SurfaceGlassHi).clickable { picker.launch("image/*") }
                    .align(Alignment.CenterHorizontally),
                contentAlignment = Alignment.Center,
            ) {
                if (path != null) {
                    AsyncImage(File(path), t("account.avatar_cd"), Modifier.size(96.dp), contentScale = ContentScale.Crop)
                } else {
                    Icon(Icons.Filled.AddAPhoto, t("account.avatar_cd"), tint = Muted)
                }
            }
            Text(
                t("auth.pick_avatar_optional"), color = Muted, style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )
            AuthField(name, { name = it }, t("auth.name_label"), t("auth.name_placeholder"))
        }
        AuthField(email, { email = it }, t("auth.email_label"), t("auth.email_placeholder"), KeyboardType.Email)
        AuthPasswordField(password, { password = it }, t("auth.password_label"))
        AuthButton(if (signUp) t("auth.register") else t("auth.login"), vm.loading) {
            if (signUp) vm.register(name, email, password, avatarB64, onDone)
            else vm.login(email, password, onDone)
        }
        if (!signUp) {
            TextButton(onForgot, Modifier.align(Alignment.CenterHorizontally)) { Text(t("auth.forgot_password"), color = Coral) }
        }
        Row(Modifier.align(Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically) {
            Text(if (signUp) t("auth.have_account") else t("auth.no_account"), color = Muted)
            TextButton({ signUp = !signUp; vm.clearError() }) {
                Text(if (signUp) t("auth.login") else t("auth.register"), color = Coral, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** The frame of the auth screens: optional [top] row, title, [hint], the view model's error and info, then [content]. */
@Composable
internal fun AuthColumn(
    vm: AppViewModel,
    title: String,
    hint: String? = null,
    top: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        Modifier.fillMaxSize().background(Brand.pageBackground).systemBarsPadding().imePadding()
            .verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        top()
        Spacer(Modifier.height(16.dp))
        Text(title, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onBackground)
        if (hint != null) Text(hint, color = Muted)
        ErrorBanner(vm.error, vm::clearError)
        vm.info?.let { Text(it, color = Mint) }
        content()
    }
}

@Composable
internal fun AuthField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    placeholder: String? = null,
    keyboard: KeyboardType = KeyboardType.Text,
) {
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(), singleLine = true, shape = RoundedCornerShape(14.dp),
        label = { Text(label) }, placeholder = placeholder?.let { { Text(it) } },
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
    )
}

/** A password field with a show/hide toggle. */
@Composable
internal fun AuthPasswordField(value: String, onChange: (String) -> Unit, label: String, supporting: String? = null) {
    var visible by rememberSaveable { mutableStateOf(false) }
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(), singleLine = true, shape = RoundedCornerShape(14.dp),
        label = { Text(label) }, supportingText = supporting?.let { { Text(it) } },
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        trailingIcon = {
            TextButton({ visible = !visible }) {
                Text(if (visible) t("account.password_hide") else t("account.password_show"), color = Coral)
            }
        },
    )
}

/** The coral main button; a spinner instead of [text] while [loading]. */
@Composable
internal fun AuthButton(text: String, loading: Boolean, onClick: () -> Unit) {
    Button(
        onClick, Modifier.fillMaxWidth().height(52.dp), enabled = !loading, shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Coral),
    ) {
        if (loading) CircularProgressIndicator(Modifier.size(22.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
        else Text(text, fontWeight = FontWeight.Bold)
    }
}
