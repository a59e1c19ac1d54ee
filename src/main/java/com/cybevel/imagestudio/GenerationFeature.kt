package com.cybevel.imagestudio

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ImageView
import java.io.File
import kotlin.concurrent.thread

/** The photo step: the chosen reference, the site photo (gallery or camera), then generation. */
internal fun MainActivity.showPhotoStep() {
    val scheme = selectedScheme ?: return loadHome()
    setBase(NAV_SCHEMES)
    root.addView(mobileBackAction("返回方案详情") { showSchemeDetail(scheme) })
    root.addView(pageHeading(scheme.cardTitle(), "上传现场照片，生成门禁实景效果图"))
    root.addView(cardBox().apply {
        addView(sectionTitle("参考图"))
        selectedSchemeImageUrl?.let { addView(referenceImageView(it), lp(MATCH_PARENT, dp(180))) }
    })
    root.addView(cardBox().apply {
        addView(sectionTitle("现场照片"))
        val photo = selectedFile?.let { BitmapFactory.decodeFile(it.absolutePath) }
        if (photo == null) {
            addView(emptyText("请从相册选择或拍摄一张现场照片"))
        } else {
            addView(ImageView(this@showPhotoStep).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                contentDescription = "现场照片"
                setImageBitmap(photo)
            }, lp(MATCH_PARENT, dp(220)))
        }
        addView(button("从相册选择", false) {
            this@showPhotoStep.startActivityForResult(Intent(Intent.ACTION_PICK).setType("image/*"), REQ_PICK)
        })
        addView(button("拍照", false) {
            // Write-storage is asked for only up to API 28, as onRequestPermissionsResult checks.
            val permissions = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) arrayOf(Manifest.permission.CAMERA)
            else arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            requestPermissions(permissions, REQ_CAMERA_PERMISSION)
        })
    })
    root.addView(button("开始生成", true) { startGeneration(scheme) })
}

/** A picked or captured photo is copied into the cache; that copy is what gets uploaded. */
internal fun MainActivity.setPickedFile(uri: Uri) {
    runBusy("读取照片中...") {
        val file = File(cacheDir, "photo_${System.currentTimeMillis()}.jpg")
        val input = contentResolver.openInputStream(uri) ?: throw IllegalStateException("无法读取所选照片")
        input.use { source -> file.outputStream().use { source.copyTo(it) } }
        ui {
            selectedFile = file
            showPhotoStep()
        }
    }
}

private fun MainActivity.startGeneration(scheme: Scheme) {
    val file = selectedFile ?: return toast("请先选择或拍摄现场照片")
    runGenerationBusy(scheme.name, "${scheme.id}:${file.name}:$selectedSchemeImageUrl") {
        val result = api.processImage(file, scheme.id, selectedSchemeImageUrl)
        ui { showGenerationResult(result) }
    }
}

/** The result: a pixelated preview until the HD image is downloaded. */
private fun MainActivity.showGenerationResult(result: ImageResult) {
    setBase(NAV_SCHEMES)
    root.addView(mobileBackAction("返回方案大厅") { restoreSchemeHall?.invoke() ?: loadHome() })
    root.addView(pageHeading("生成完成", "${result.schemeName ?: "方案"} · 任务 ${result.taskNumber}"))
    if (result.resultUrls.isEmpty()) {
        root.addView(noticeText("效果图仍在生成，可稍后在任务记录中查看", greenDark))
        return
    }
    val preview = ImageView(this).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        contentDescription = "效果图预览"
        background = roundedSurface(surface, 12, border)
    }
    root.addView(preview, lp(MATCH_PARENT, dp(260)))
    thread {
        val bitmap: Bitmap? = try {
            api.taskImageBitmap(result.id, 0, !result.hdUnlocked)
        } catch (_: Exception) {
            null
        }
        ui {
            if (bitmap != null) showGeneratedPreview(preview, bitmap, result.hdUnlocked)
            else toast("预览加载失败，可在任务记录中查看")
        }
    }
    root.addView(button("下载高清图片", true) {
        unlockAndDownloadImage(result.id, 0, result.hdUnlocked, result.taskNumber) { full ->
            showGeneratedPreview(preview, full, true)
        }
    })
}
