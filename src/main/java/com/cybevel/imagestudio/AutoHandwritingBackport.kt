/*
 * Sets the auto-handwriting flag on a KeyboardOnlyEditText through one setter.
 */
package com.cybevel.imagestudio

internal object AutoHandwritingBackport {
    fun setAutoHandwriting(text: KeyboardOnlyEditText, enabled: Boolean) {
        text.isAutoHandwritingEnabled = enabled
    }
}
