package com.cybevel.imagestudio

import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.EditText
import kotlin.jvm.internal.Ref

/**
 * Holds every form view and value so the submit can run later as a plain function. Invoking passes
 * them unchanged, in this order, to submitCreateSchemeForm and returns its result.
 */
class CreateSchemeFormAction(
    private val scheme: Scheme,
    private val activity: MainActivity,
    private val text: String,
    private val input: EditText,
    private val dropdown: AutoCompleteTextView,
    private val secondDropdown: AutoCompleteTextView,
    private val flag: Boolean,
    private val secondInput: EditText,
    private val thirdInput: EditText,
    private val checkBox: CheckBox,
    private val firstRef: Ref.ObjectRef<*>,
    private val secondRef: Ref.ObjectRef<*>,
    private val uploadEntry: SchemeUploadEntry,
    private val firstList: List<*>,
    private val secondList: List<*>,
) : () -> Any? {
    override fun invoke(): Any? {
        return submitCreateSchemeForm(
            scheme,
            activity,
            text,
            input,
            dropdown,
            secondDropdown,
            flag,
            secondInput,
            thirdInput,
            checkBox,
            firstRef,
            secondRef,
            uploadEntry,
            firstList,
            secondList,
        )
    }
}
