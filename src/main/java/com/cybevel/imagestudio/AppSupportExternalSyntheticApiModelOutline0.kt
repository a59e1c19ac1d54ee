/*
 * Declares an empty internal class with no members or behaviour.
 */
package com.cybevel.imagestudio

internal class AppSupportExternalSyntheticApiModelOutline0
