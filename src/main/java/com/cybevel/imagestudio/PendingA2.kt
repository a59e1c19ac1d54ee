package com.cybevel.imagestudio

internal fun MainActivity.showLogin(): Unit = throw NotImplementedError("A2")
