package com.cybevel.imagestudio

import android.content.Intent
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.EditText
import kotlin.jvm.internal.Ref

internal fun loadCreateSchemeForm(activity: MainActivity): Unit = throw NotImplementedError("A8")

internal fun submitCreateSchemeForm(
    scheme: Scheme, activity: MainActivity, text: String, input: EditText, dropdown: AutoCompleteTextView,
    secondDropdown: AutoCompleteTextView, flag: Boolean, secondInput: EditText, thirdInput: EditText,
    checkBox: CheckBox, firstRef: Ref.ObjectRef<*>, secondRef: Ref.ObjectRef<*>, uploadEntry: SchemeUploadEntry,
    firstList: List<*>, secondList: List<*>,
): Any? = throw NotImplementedError("A8")

internal fun MainActivity.handleSchemeImageSelection(data: Intent, private: Boolean): Unit = throw NotImplementedError("A8")

internal fun MainActivity.handleSchemeImageSelection(data: Intent, kind: String): Unit = throw NotImplementedError("A8")

internal fun MainActivity.loadEditSchemeForm(scheme: Scheme): Unit = throw NotImplementedError("A8")

internal fun MainActivity.toggleSchemePin(scheme: Scheme): Unit = throw NotImplementedError("A8")

internal fun MainActivity.confirmDeleteScheme(scheme: Scheme): Unit = throw NotImplementedError("A8")
