/*
 * Releases camera resources when a Compose disposable effect leaves composition: stops the
 * executor, unbinds all use cases from the camera provider, then closes the barcode scanner.
 */
package agency.falah.imhungry.ui

import android.content.Context
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.google.mlkit.vision.barcode.BarcodeScanner
import java.util.concurrent.ExecutorService

class CameraPreviewDisposable(
    private val cameraExecutor: ExecutorService,
    private val scope: DisposableEffectScope,
    private val context: Context,
    private val scanner: BarcodeScanner,
) : DisposableEffectResult {
    override fun dispose() {
        cameraExecutor.shutdown()
        // runCatching keeps a failed unbind from skipping the scanner close.
        runCatching { ProcessCameraProvider.getInstance(context).get().unbindAll() }
        runCatching { scanner.close() }
    }
}
