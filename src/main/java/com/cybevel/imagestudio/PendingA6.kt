package com.cybevel.imagestudio

internal fun MainActivity.showProfileHomeCompose(): Unit = throw NotImplementedError("A6")

internal fun MainActivity.showProfileDetailsCompose(): Unit = throw NotImplementedError("A6")

internal fun MainActivity.showSettingsCompose(): Unit = throw NotImplementedError("A6")

internal fun MainActivity.showAboutCompose(): Unit = throw NotImplementedError("A6")
