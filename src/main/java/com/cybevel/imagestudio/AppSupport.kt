/*
 * Extension helpers for MainActivity run long tasks off the main thread and handle expired logins,
 * pixelated previews and saving images. runBusy and runGenerationBusy re-post themselves to the
 * main thread, show a toast or modal dialog, run the task on a new thread, and route any Exception
 * through isAuthExpired. When that returns true, handleAuthExpired clears tokens, user and
 * selection and returns to login. unlockAndDownloadImage chains an API download,
 * saveGeneratedImage and a user refresh inside runBusy.
 */
package com.cybevel.imagestudio

import android.app.Dialog
import android.content.ContentValues
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import java.io.File

import kotlin.concurrent.thread

internal fun MainActivity.runBusy(message: String, task: () -> Unit) {
    // The toast and dialog must be created on the main thread, so a call from a worker re-posts
    // itself there and this invocation returns.
    if (Looper.myLooper() != Looper.getMainLooper()) {
        ui { runBusy(message, task) }
        return
    }
    // The short toast is only a busy hint. It is cancelled on both outcomes; on success the task
    // must post its own UI updates through ui.
    val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
    toast.show()
    thread {
        try {
            task()
            ui {
                toast.cancel()
            }
        } catch (error: Exception) {
            ui {
                toast.cancel()
                // A null exception message falls back to a generic failure text.
                if (isAuthExpired(error)) handleAuthExpired() else toast(error.message ?: "操作失败")
            }
        }
    }
}

internal fun MainActivity.runGenerationBusy(schemeName: String?, submissionKey: String, task: () -> Unit) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
        ui { runGenerationBusy(schemeName, submissionKey, task) }
        return
    }

    // tryStart returns a non-null reason while another submission is running, which blocks the
    // call before any dialog or thread is created.
    GenerationSubmissionGuard.tryStart()?.let { reason ->
        toast(reason)
        return
    }

    val context = this
    val wrapper = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dp(28), dp(30), dp(28), dp(28))
        background = GradientDrawable().apply {
            setColor(card)
            cornerRadius = dp(22).toFloat()
            setStroke(dp(1), border)
        }
        elevation = dp(8).toFloat()
    }

    wrapper.addView(TextView(context).apply {
        text = "✦"
        textSize = 30f
        gravity = Gravity.CENTER
        setTextColor(greenDark)
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(greenSoft)
            setStroke(dp(1), green)
        }
    }, lp(dp(58), dp(58)).apply { bottomMargin = dp(22) })

    wrapper.addView(TextView(context).apply {
        text = "方案生成中"
        textSize = 20f
        gravity = Gravity.CENTER
        setTypeface(null, Typeface.BOLD)
        setTextColor(textPrimary)
    }, lp(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(9) })

    wrapper.addView(TextView(context).apply {
        // A null or blank scheme name is shown as "当前".
        val name = schemeName?.takeIf { it.isNotBlank() } ?: "当前"
        text = "正在以「$name」方案生成图片…"
        textSize = 14f
        gravity = Gravity.CENTER
        setTextColor(muted)
    }, lp(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(10) })

    wrapper.addView(TextView(context).apply {
        text = "图像生成通常需要 30~60 秒，请耐心等候"
        textSize = 12f
        gravity = Gravity.CENTER
        setTextColor(muted)
    }, lp(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(18) })

    wrapper.addView(ProgressBar(context).apply {
        isIndeterminate = true
        indeterminateTintList = ColorStateList.valueOf(green)
    }, lp(dp(34), dp(34)))

    // Back press and outside taps are disabled, so only the worker's completion closes this
    // dialog.
    val dialog = Dialog(context).apply {
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        setContentView(wrapper)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            attributes = attributes.apply { dimAmount = 0.46f }
        }
    }

    dialog.show()
    // The layout is applied after show(). The width is 330dp, capped to leave 16dp per side: at
    // density 2 on a 600px screen, min(660, 536) gives 536px.
    dialog.window?.setLayout(
        dp(330).coerceAtMost(resources.displayMetrics.widthPixels - dp(32)),
        WindowManager.LayoutParams.WRAP_CONTENT
    )

    thread {
        try {
            task()
            // The guard is released on the worker thread before the dismissal is posted, on both
            // paths, so a new submission can start.
            GenerationSubmissionGuard.finish()
            ui {
                // Dismiss only when still showing, because the window may already be gone by the
                // time this runs.
                if (dialog.isShowing) dialog.dismiss()
            }
        } catch (error: Exception) {
            GenerationSubmissionGuard.finish()
            ui {
                if (dialog.isShowing) dialog.dismiss()
                if (isAuthExpired(error)) handleAuthExpired() else toast(error.message ?: "方案生成失败")
            }
        }
    }
}

internal fun MainActivity.isAuthExpired(error: Exception): Boolean {
    // With no stored token there is nothing to expire, so errors before login never force a
    // logout.
    if (api.token.isNullOrBlank()) return false
    val status = (error as? ApiException)?.statusCode
    if (status == 401) return true
    // Lowercasing lets "Token_Expired" or "JWT expired" match. The Chinese phrases are unaffected.
    val text = (error.message ?: "").lowercase()
    return text.contains("token_expired") ||
        text.contains("token expired") ||
        text.contains("jwt expired") ||
        text.contains("登录已过期") ||
        text.contains("令牌已过期")
}

internal fun MainActivity.handleAuthExpired() {
    // The persisted tokens are removed first, so a restart cannot restore the session, then the
    // in-memory credentials, user and selections are reset before the login screen shows.
    prefs.edit().remove("token").remove("refreshToken").apply()
    api.token = null
    api.refreshToken = null
    currentUser = null
    selectedScheme = null
    selectedSchemeImageUrl = null
    selectedFile = null
    showLogin()
    toast("登录凭证已失效，请重新登录")
}

/**
 * This is safe to call from any thread; off the main thread the toast is posted through ui.
 */
internal fun MainActivity.toast(text: String, duration: Int = Toast.LENGTH_LONG) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        Toast.makeText(this, text, duration).show()
    } else {
        ui { Toast.makeText(this, text, duration).show() }
    }
}

internal fun MainActivity.ui(block: () -> Unit) {
    runOnUiThread(block)
}

/**
 * The result truncates toward zero: at density 2.625, dp(1) is 2 and dp(22) is 57.
 */
internal fun MainActivity.dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

internal fun MainActivity.lp(w: Int, h: Int) = LinearLayout.LayoutParams(w, h)

internal fun MainActivity.showGeneratedPreview(
    image: ImageView,
    bitmap: Bitmap,
    unlocked: Boolean
) {
    // Any render effect left on the view is cleared first on API 31 and up, so neither branch
    // inherits an earlier effect.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) image.setRenderEffect(null)
    if (unlocked) {
        image.setImageBitmap(bitmap)
        return
    }

    // Downscaling and scaling back up gives a pixelated preview while the image is locked.
    val reduced = Bitmap.createScaledBitmap(
        bitmap,
        (bitmap.width / 16).coerceAtLeast(1),
        (bitmap.height / 16).coerceAtLeast(1),
        true
    )
    image.setImageBitmap(Bitmap.createScaledBitmap(
        reduced,
        bitmap.width,
        bitmap.height,
        true
    ))
}

/**
 * On Android Q and up the image goes into MediaStore under Pictures/ImageStudio. Older versions
 * write into the app's external pictures directory. The return value is a location text for
 * display, and the method throws when the JPEG cannot be written.
 */
internal fun MainActivity.saveGeneratedImage(bitmap: Bitmap, fileName: String): String {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(
                MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/ImageStudio"
            )
            // IS_PENDING=1 hides the entry from other apps until the bytes are written and the
            // flag is reset.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val resolver = contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IllegalStateException("无法创建图片文件")
        try {
            resolver.openOutputStream(uri).use { stream ->
                if (stream == null) throw IllegalStateException("无法写入图片文件")
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream)) {
                    throw IllegalStateException("图片保存失败")
                }
            }
            // Clearing keeps the update limited to IS_PENDING, instead of resending the name and
            // path.
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        } catch (error: Exception) {
            // A failed write removes the half-created entry and rethrows, so the caller still sees
            // the error.
            resolver.delete(uri, null, null)
            throw error
        }
        // This is a user-facing label, not a filesystem path.
        return "相册/Pictures/ImageStudio/$fileName"
    }

    val directory = File(
        getExternalFilesDir(Environment.DIRECTORY_PICTURES),
        "ImageStudio"
    ).apply { mkdirs() }
    val file = File(directory, fileName)
    // An existing file with the same name is truncated and overwritten.
    file.outputStream().use { stream ->
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream)) {
            throw IllegalStateException("图片保存失败")
        }
    }
    // The scan runs asynchronously with no callback, so the path returns before indexing finishes.
    MediaScannerConnection.scanFile(this, arrayOf(file.absolutePath), arrayOf("image/jpeg"), null)
    return file.absolutePath
}

internal fun MainActivity.unlockAndDownloadImage(
    taskId: String,
    imageIndex: Int,
    wasUnlocked: Boolean,
    taskNumber: String,
    onSuccess: (Bitmap) -> Unit
) {
    // Exceptions from any step below are handled by runBusy, including the auth-expiry check.
    runBusy("下载高清图片中...") {
        api.downloadHdUrl(taskId, imageIndex)
        val full = api.taskImageBitmap(taskId, imageIndex, false)
        // Image index 0 of task "A12" is saved as hd-task-A12-1.jpg.
        val saveText = saveGeneratedImage(
            full,
            "hd-task-$taskNumber-${imageIndex + 1}.jpg"
        )
        try {
            currentUser = api.me()
        } catch (_: Exception) {
            // A failed account refresh does not affect the saved image.
        }
        // onSuccess receives the full-resolution bitmap on the main thread, after the save has
        // completed.
        ui {
            onSuccess(full)
            toast("下载成功\n已保存到：$saveText")
        }
    }
}
