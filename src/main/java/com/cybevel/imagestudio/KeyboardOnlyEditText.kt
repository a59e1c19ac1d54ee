/*
 * An EditText with stylus handwriting switched off, so text comes only from the keyboard. The view
 * switch exists from API 34, and the editor-info flag is set for every input connection from API
 * 35.
 */
package com.cybevel.imagestudio

import android.content.Context
import android.os.Build
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText

internal class KeyboardOnlyEditText(context: Context) : EditText(context) {
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            isAutoHandwritingEnabled = false
        }
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            outAttrs.setStylusHandwritingEnabled(false)
        }
        return super.onCreateInputConnection(outAttrs)
    }
}
