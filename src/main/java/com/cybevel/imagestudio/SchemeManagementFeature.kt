/*
 * Creates and edits schemes through a form, uploads their images, and pins or deletes them. Both
 * form entry points lead to loadSchemeForm, which fetches the scheme (when editing), the groups
 * and the brands inside runBusy, then calls showSchemeForm. showSchemeForm fills three lists held
 * on the activity (schemeCoverUploads, schemePreviewUploads, schemePrivateUploads) and sets
 * refreshSchemeUploadViews to redraw them. Its image buttons start a content picker with a request
 * code. handleSchemeImageSelection uploads a picked image, adds it to the matching list and
 * redraws. The submit button builds a CreateSchemeFormAction from the current lists; its fifteen
 * values match the parameters of submitCreateSchemeForm, which checks the inputs and creates or
 * updates the scheme. Pin and delete call the api and then reload the home page.
 */
package com.cybevel.imagestudio

import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import java.io.File
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

/**
 * A plain function taking the activity. A null id means a new scheme.
 */
internal fun loadCreateSchemeForm(activity: MainActivity) = activity.loadSchemeForm(null)

/**
 * Only the id is passed, so the form shows the server's current copy of the scheme, not the copy
 * held by the list.
 */
internal fun MainActivity.loadEditSchemeForm(scheme: Scheme) = loadSchemeForm(scheme.id)

/**
 * The steps run in order inside runBusy. The user is loaded first when missing, because creating a
 * scheme sends currentUser's id and tenantId.
 */
private fun MainActivity.loadSchemeForm(id: Long?) = runBusy("加载方案表单中...") {
    if (currentUser == null) currentUser = api.me()
    // A null result from adminScheme becomes an exception with the not-found message, so the form
    // is never shown for a missing scheme.
    val scheme = id?.let { api.adminScheme(it) ?: throw IllegalStateException("方案不存在或已删除") }
    val groups = api.adminSchemeGroups()
    val brands = api.adminSchemeBrands()
    ui { showSchemeForm(scheme, groups, brands) }
}

private fun MainActivity.showSchemeForm(existing: Scheme?, groups: List<String>, brands: List<String>) {
    // A new form starts from a blank scheme with id 0, public, active and sort order 0. Id 0 is
    // what makes submitCreateSchemeForm create instead of update.
    val scheme = existing ?: Scheme(0, "", null, null, null, null, null, emptyList(), emptyList(), true, null, null,
        null, true, 0, false, null, 0, emptyList(), emptyList())
    val mode = if (existing == null) "新增方案" else "编辑方案"
    // setBase starts a new page, and everything below is added to root.
    setBase(NAV_SCHEMES)
    root.addView(mobileBackAction("返回方案大厅") { loadHome() })
    root.addView(pageHeading(mode, scheme.name))
    val name = input("方案名称").apply { setText(scheme.name) }
    val group = schemeDropdown("选择或输入分组", groups, scheme.groupName)
    val brand = schemeDropdown("选择或输入品牌", brands, scheme.brand)
    val description = input("方案描述").apply { setText(scheme.description ?: "") }
    val extraPrompt = input("附加提示词（可选）").apply { setText(scheme.extraPrompt ?: "") }
    // The sort field sits in a holder that is handed to the submit action. Signed input is
    // allowed, so -3 is a valid value.
    val sortOrder = Ref.ObjectRef<EditText>().apply {
        element = input("数字越小越靠前").apply { setText(scheme.sortOrder.toString()); inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED }
    }
    val isPublic = schemeCheckBox("公开（所有用户可见）", scheme.isPublic)
    val active = schemeCheckBox("上架", scheme.isActive)
    // Pairs each display URL with the HD URL at the same index and falls back to the display URL
    // when the HD list is shorter: urls [a, b] with hd [A] give (a, A) and (b, b).
    fun entries(urls: List<String>, hdUrls: List<String>) = urls.mapIndexed { i, url -> SchemeUploadEntry(url, hdUrls.getOrNull(i) ?: url) }
    // The lists are cleared first, so images from an earlier form are not carried into this one.
    schemeCoverUploads.clear()
    // The cover list holds at most one entry from the scheme; a missing HD cover falls back to the
    // display URL.
    scheme.coverUrl?.let { schemeCoverUploads += SchemeUploadEntry(it, scheme.hdCoverUrl ?: it) }
    schemePreviewUploads.clear(); schemePreviewUploads += entries(scheme.previewUrls, scheme.previewHdUrls)
    schemePrivateUploads.clear(); schemePrivateUploads += entries(scheme.privateUrls, scheme.privateHdUrls)
    // The three boxes are in the same order as the lists, and zip pairs them index by index.
    val boxes = List(3) { LinearLayout(this).apply { orientation = LinearLayout.VERTICAL } }
    val lists = listOf(schemeCoverUploads, schemePreviewUploads, schemePrivateUploads)
    // Redraws all three boxes from their lists. Each row's remove action takes its entry out of
    // the list and calls this lambda again.
    refreshSchemeUploadViews = {
        boxes.zip(lists).forEach { (box, list) ->
            box.removeAllViews()
            if (list.isEmpty()) box.addView(metaText("未上传"))
            // Rows are built from a copy of the list, each bound to its own entry.
            list.toList().forEach { entry -> box.addView(schemeUploadRow(entry) { list.remove(entry); refreshSchemeUploadViews?.invoke() }) }
        }
    }
    // A holder for the submit button, so the submit action can reach the button created just
    // below.
    val submit = Ref.ObjectRef<Button>()
    root.addView(cardBox().apply {
        addView(label("方案名称 *")); addView(name)
        addView(label("分组 *")); addView(group)
        addView(label("品牌 *")); addView(brand)
        addView(label("描述")); addView(description)
        addView(label("附加提示词")); addView(extraPrompt)
        addView(label("排序")); addView(sortOrder.element)
        addView(isPublic); addView(active)
        // Index i picks the box for each section. The request code comes back with the picked
        // image and chooses which list it joins.
        listOf("封面图 *" to REQ_SCHEME_COVER, "预览图 *（至少一张）" to REQ_SCHEME_PREVIEW, "私有参考图" to REQ_SCHEME_PRIVATE).forEachIndexed { i, (text, request) ->
            addView(label(text)); addView(boxes[i])
            addView(button(if (request == REQ_SCHEME_COVER) "选择封面图" else "添加图片", false) {
                this@showSchemeForm.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), request)
            })
        }
        // The action is built at the click, so it carries the public flag and the cover as they are then.
        submit.element = button(if (existing == null) "新增方案" else "保存修改", true) {
            // toList copies the preview and private lists at click time, so later edits to the
            // form do not change what this save sends.
            CreateSchemeFormAction(scheme, this@showSchemeForm, mode, name, group, brand, isPublic.isChecked, description, extraPrompt, active,
                sortOrder, submit, schemeCoverUploads.firstOrNull() ?: SchemeUploadEntry("", ""), schemePreviewUploads.toList(), schemePrivateUploads.toList())()
        }
        addView(submit.element)
        // Cancel leaves without saving; the lists stay as they are until the next form clears
        // them.
        addView(button("取消", false) { loadHome() })
    })
    // Fills the boxes for the first time once they are attached to the card.
    refreshSchemeUploadViews?.invoke()
}

/**
 * Text is free, so a group or brand that is not in the list can be typed. threshold 1 filters from
 * the first character, and a click opens the full list.
 */
private fun MainActivity.schemeDropdown(hint: String, items: List<String>, value: String?) = AutoCompleteTextView(this).apply {
    this.hint = hint
    setText(value ?: "")
    setSingleLine(true)
    setTextColor(textPrimary)
    setHintTextColor(muted)
    setPadding(dp(12), dp(10), dp(12), dp(10))
    background = roundedSurface(surface, 10, border)
    layoutParams = lp(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(6) }
    setAdapter(ArrayAdapter(this@schemeDropdown, android.R.layout.simple_dropdown_item_1line, items))
    threshold = 1
    setOnClickListener { showDropDown() }
}

/**
 * A full-width checkbox, 48 dp high, tinted with greenDark.
 */
private fun MainActivity.schemeCheckBox(text: String, checked: Boolean) = CheckBox(this).apply {
    this.text = text
    isChecked = checked
    setTextColor(textPrimary)
    buttonTintList = ColorStateList.valueOf(greenDark)
    layoutParams = lp(MATCH_PARENT, dp(48))
}

/**
 * A row with a 64 dp thumbnail, the last path segment of the display URL (…/a/b/c.jpg shows c.jpg)
 * and a remove button.
 */
private fun MainActivity.schemeUploadRow(entry: SchemeUploadEntry, onRemove: () -> Unit) = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    // The thumbnail starts empty and is filled by the background download below.
    val image = ImageView(this@schemeUploadRow).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    addView(image, LinearLayout.LayoutParams(dp(64), dp(64)))
    // Weight 1 makes the name take the width left between the thumbnail and the button.
    addView(metaText(entry.displayUrl.substringAfterLast('/')).apply { setPadding(dp(8), 0, dp(8), 0) }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
    addView(swipeActionButton("移除", errorRed) { onRemove() }, LinearLayout.LayoutParams(dp(64), dp(36)))
    layoutParams = lp(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(6) }
    // A thumbnail that fails to load leaves the box empty.
    thread { try { val bitmap = api.downloadBitmap(entry.displayUrl); ui { image.setImageBitmap(bitmap) } } catch (_: Exception) {} }
}

/**
 * Checks the form and saves it with CreateSchemeFormAction's fifteen values: a scheme with id 0 is
 * created, any other is updated.
 */
internal fun submitCreateSchemeForm(
    scheme: Scheme, activity: MainActivity, mode: String, nameInput: EditText, groupInput: AutoCompleteTextView,
    brandInput: AutoCompleteTextView, isPublic: Boolean, descriptionInput: EditText, extraPromptInput: EditText,
    activeBox: CheckBox, sortOrderRef: Ref.ObjectRef<EditText>, submitRef: Ref.ObjectRef<Button>,
    cover: SchemeUploadEntry, previews: List<SchemeUploadEntry>, privates: List<SchemeUploadEntry>,
): Any? = with(activity) {
    // Every text field is trimmed, so a field holding only spaces counts as empty.
    val name = nameInput.text.toString().trim()
    val group = groupInput.text.toString().trim()
    val brand = brandInput.text.toString().trim()
    val description = descriptionInput.text.toString().trim()
    val extraPrompt = extraPromptInput.text.toString().trim()
    // toIntOrNull gives null for an empty field, a decimal such as 1.5 or a number beyond Int's
    // range; -2 parses.
    val sortOrder = sortOrderRef.element.text.toString().trim().toIntOrNull()
    val active = activeBox.isChecked
    // Checks run in order and only the first failure shows its toast, so a form missing both name
    // and cover reports only the name.
    when {
        name.isBlank() || group.isBlank() || brand.isBlank() -> return toast("请填写方案名称、分组和品牌")
        cover.displayUrl.isBlank() -> return toast("请上传封面图")
        previews.isEmpty() -> return toast("请至少上传一张预览图")
        sortOrder == null -> return toast("排序请填写整数")
    }
    val submit = submitRef.element
    // Disabled while saving so a second tap cannot send the save twice.
    submit.isEnabled = false
    runBusy("保存方案中...") {
        try {
            // Id 0 creates the scheme and sends currentUser's id and tenantId as owner. Any other
            // id updates the scheme, and no owner is sent.
            if (scheme.id == 0L) api.createScheme(name, description, group, brand, isPublic, extraPrompt, sortOrder, active,
                currentUser?.id, currentUser?.tenantId, cover, previews, privates)
            else api.updateScheme(scheme.id, name, description, group, brand, isPublic, extraPrompt, sortOrder, active, cover, previews, privates)
        } finally {
            // In finally, so the button comes back after a failed save too; the exception still
            // reaches runBusy.
            ui { submit.isEnabled = true }
        }
        // Runs only when the save threw nothing; mode makes the toast say either created or saved.
        ui { toast("${mode}成功"); loadHome() }
    }
}

/**
 * The Boolean overload adds the image to the private list or the preview list.
 */
internal fun MainActivity.handleSchemeImageSelection(data: Intent, private: Boolean) =
    uploadSchemeImage(data, if (private) schemePrivateUploads else schemePreviewUploads)

/**
 * The String overload always targets the cover list and replaces its entry, so the cover stays a
 * single image.
 */
internal fun MainActivity.handleSchemeImageSelection(data: Intent, kind: String) = uploadSchemeImage(data, schemeCoverUploads, replace = true)

private fun MainActivity.uploadSchemeImage(data: Intent, target: MutableList<SchemeUploadEntry>, replace: Boolean = false) {
    // A result with no URI does nothing.
    val uri = data.data ?: return
    runBusy("正在上传图片...") {
        // The picked content is copied to a cache file named by timestamp and then uploaded.
        val file = File(cacheDir, "scheme_${System.currentTimeMillis()}.jpg")
        val entry = try {
            (contentResolver.openInputStream(uri) ?: throw IllegalStateException("无法读取所选图片")).use { input ->
                file.outputStream().use { input.copyTo(it) }
            }
            // uploadSchemeCover is used for all three kinds of image and returns the display and
            // HD URLs.
            api.uploadSchemeCover(file)
        } finally {
            // The temp file is deleted whether the copy or upload succeeds or fails.
            file.delete()
        }
        ui {
            // The list changes only after a successful upload; a failed upload leaves it
            // untouched.
            if (replace) target.clear()
            target += entry
            refreshSchemeUploadViews?.invoke()
        }
    }
}

/**
 * The label and the new value both come from the current pin state, which is inverted.
 */
internal fun MainActivity.toggleSchemePin(scheme: Scheme) = runBusy(if (scheme.isPinned) "取消置顶中..." else "置顶中...") {
    api.setSchemePinned(scheme.id, !scheme.isPinned)
    // loadHome reloads the list, because the scheme passed in still holds the old pin state.
    ui { toast(if (scheme.isPinned) "已取消置顶" else "已置顶"); loadHome() }
}

internal fun MainActivity.confirmDeleteScheme(scheme: Scheme) {
    // Deletion runs only from the dialog's positive button; cancel dismisses the dialog.
    AlertDialog.Builder(this)
        .setTitle("删除方案")
        .setMessage("确定删除「${scheme.name}」？删除后不可恢复。")
        .setNegativeButton("取消", null)
        .setPositiveButton("删除") { _, _ ->
            runBusy("删除方案中...") {
                api.deleteScheme(scheme.id)
                ui { toast("方案已删除"); loadHome() }
            }
        }
        .show()
}
