/*
 * Stand-in for the phone's back camera, for the tests. Under Robolectric CameraX finds no camera
 * device (and its Camera2 layer never finishes starting with a ShadowCameraManager camera), so
 * these Robolectric shadows, registered by the tests with @Config(shadows = ...), take the device's
 * place: binding to the back camera succeeds, and a shot writes a plain grey JPEG to the file
 * asked for. ProcessCameraProvider itself stays real; the app does not know this file.
 */
package stubcamera

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(ProcessCameraProvider::class)
class ShadowBackCameraProvider {
    @Implementation
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera? = null
}

@Implements(ImageCapture::class)
class ShadowBackCameraCapture {
    @Implementation
    fun takePicture(options: ImageCapture.OutputFileOptions, executor: Executor, callback: ImageCapture.OnImageSavedCallback) {
        val shot = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        options.file!!.outputStream().use { shot.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        executor.execute { callback.onImageSaved(ImageCapture.OutputFileResults(Uri.fromFile(options.file))) }
    }
}
