package com.cybevel.imagestudio

import android.graphics.Color

/**
 * Request codes must stay distinct, because both result callbacks dispatch on them.
 */
const val REQ_PICK = 101

const val REQ_CAMERA_PERMISSION = 102

const val REQ_SCHEME_COVER = 103

const val REQ_SCHEME_PREVIEW = 104

const val REQ_SCHEME_PRIVATE = 105

const val REQ_AVATAR = 106

const val REQ_AVATAR_CAMERA = 107

const val REQ_AVATAR_CAMERA_PERMISSION = 108

const val NAV_TASKS = "tasks"

const val NAV_SCHEMES = "schemes"

const val NAV_PROFILE = "profile"

/**
 * Shared palette as packed, fully opaque ARGB ints.
 */
val bg = Color.rgb(246, 250, 249)

val card = Color.WHITE

val textPrimary = Color.rgb(31, 48, 66)

val muted = Color.rgb(116, 132, 145)

val green = Color.rgb(25, 188, 180)

val greenDark = Color.rgb(11, 151, 154)

val greenSoft = Color.rgb(226, 248, 246)

val surface = Color.rgb(244, 248, 248)

val border = Color.rgb(218, 230, 229)

val errorRed = Color.rgb(220, 67, 67)

const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"
