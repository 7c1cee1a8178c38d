package agency.falah.imhungry.ui

import agency.falah.imhungry.AppViewModel
import agency.falah.imhungry.ui.i18n.t
import agency.falah.imhungry.ui.theme.Muted
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/** The household's invite code as a QR image for another phone to scan, and a share button. */
@Composable
fun FamilyInviteScreen(vm: AppViewModel, id: Int, onBack: () -> Unit) {
    val family = vm.familyById(id)
    val code = family?.invite_code
    val context = LocalContext.current
    FamilyPage(t("qr.invite_title"), onBack) {
        if (family == null || code == null) {
            Text(t("qr.no_code"), color = Muted)
        } else {
            Text(t("qr.invite_hint"), color = Muted)
            Spacer(Modifier.height(20.dp))
            val qr = remember(code) { qrBitmap(code) }
            Image(
                qr, t("qr.code_cd"), filterQuality = FilterQuality.None,
                modifier = Modifier.align(Alignment.CenterHorizontally).size(260.dp).clip(RoundedCornerShape(18.dp))
                    .background(Color.White).padding(12.dp),
            )
            Spacer(Modifier.height(16.dp))
            Text(
                code, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.ExtraBold,
                color = MaterialTheme.colorScheme.primary, modifier = Modifier.align(Alignment.CenterHorizontally),
            )
            Spacer(Modifier.height(24.dp))
            val text = t("qr.share_text", family.name, code)
            val chooser = t("qr.share_chooser")
            Button(
                onClick = {
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                    context.startActivity(Intent.createChooser(send, chooser))
                },
                shape = RoundedCornerShape(14.dp), modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(Icons.Default.Share, null)
                Spacer(Modifier.width(8.dp))
                Text(t("qr.share"), fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 4.dp))
            }
        }
    }
}

/** [code] alone encoded as a black-on-white QR image. */
private fun qrBitmap(code: String) = QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 512, 512).let { m ->
    val pixels = IntArray(m.width * m.height) { (if (m[it % m.width, it / m.width]) Color.Black else Color.White).toArgb() }
    Bitmap.createBitmap(pixels, m.width, m.height, Bitmap.Config.ARGB_8888).asImageBitmap()
}
