package agency.falah.imhungry

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache

/**
 * Provides the process-wide [ImageLoader] (Coil's `ImageLoaderFactory`
 * contract): a memory cache of 30% of available memory, a 64 MB disk cache,
 * no crossfade, and server cache headers ignored.
 */
class ImHungryApp : Application(), ImageLoaderFactory {
    override fun newImageLoader(): ImageLoader {
        // With cache headers ignored, cached images are reused even when the server sends
        // no-cache.
        return ImageLoader.Builder(this)
            .memoryCache { MemoryCache.Builder(this).maxSizePercent(0.3).build() }
            .diskCache {
                // 64L shl 20 is 64 × 1,048,576 = 67,108,864 bytes. The files sit under cacheDir,
                // so the system may delete them when storage runs low.
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizeBytes(64L shl 20)
                    .build()
            }
            .crossfade(false)
            .respectCacheHeaders(false)
            .build()
    }
}
