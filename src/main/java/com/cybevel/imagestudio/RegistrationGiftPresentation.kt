/*
 * Builds the gift label, which is null when there is no gift or the quota is 0 or below, and tells
 * whether any role grants plan management.
 */
package com.cybevel.imagestudio

fun registrationGiftText(gift: RegistrationGift?): String? {
    return gift
        ?.takeIf { it.quota > 0 }
        ?.let { "首次注册赠送 ${it.quota} 次免费体验" }
}

fun canManagePlans(roles: List<String>): Boolean {
    return roles.any { it == "SUPER_ADMIN" || it == "OPERATIONS_ADMIN" }
}
