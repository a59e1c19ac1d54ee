/*
 * Packages one scheme form submission as a no-argument function. The constructor captures the
 * scheme, activity, mode, input views, upload entries and two reference holders. Each invoke call
 * forwards all of them to submitCreateSchemeForm and returns its result.
 */
package com.cybevel.imagestudio

import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import kotlin.jvm.internal.Ref

/**
 * The two Ref.ObjectRef values are passed as holders, so the callee sees whatever EditText or
 * Button they hold when invoke runs, not what they held when this object was built.
 */
class CreateSchemeFormAction(
    private val scheme: Scheme,
    private val activity: MainActivity,
    private val mode: String,
    private val nameInput: EditText,
    private val groupInput: AutoCompleteTextView,
    private val brandInput: AutoCompleteTextView,
    private val isPublic: Boolean,
    private val descriptionInput: EditText,
    private val extraPromptInput: EditText,
    private val activeBox: CheckBox,
    private val sortOrderRef: Ref.ObjectRef<EditText>,
    private val submitRef: Ref.ObjectRef<Button>,
    private val cover: SchemeUploadEntry,
    private val previews: List<SchemeUploadEntry>,
    private val privates: List<SchemeUploadEntry>,
) : () -> Any? {
    override fun invoke(): Any? {
        return submitCreateSchemeForm(
            scheme,
            activity,
            mode,
            nameInput,
            groupInput,
            brandInput,
            isPublic,
            descriptionInput,
            extraPromptInput,
            activeBox,
            sortOrderRef,
            submitRef,
            cover,
            previews,
            privates,
        )
    }
}
