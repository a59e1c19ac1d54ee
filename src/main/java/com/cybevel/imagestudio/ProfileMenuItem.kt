/*
 * One profile menu entry: a title, a description and the action run on click.
 */
package com.cybevel.imagestudio

internal data class ProfileMenuItem(
    val title: String,
    val description: String,
    val onClick: () -> Unit
)
