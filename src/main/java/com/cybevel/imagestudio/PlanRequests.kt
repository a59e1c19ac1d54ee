package com.cybevel.imagestudio

import org.json.JSONObject

/**
 * 创建后台用户账号的请求体（displayName 为空白时不发送）。
 */
fun createUserPayload(phone: String, password: String, displayName: String?, planId: Long): JSONObject =
    JSONObject()
        .put("phoneNumber", phone)
        .put("password", password)
        .put("planId", planId)
        .apply { if (!displayName.isNullOrBlank()) put("displayName", displayName) }

/**
 * 创建套餐的请求体。
 */
fun createPlanPayload(
    planType: String,
    name: String,
    description: String,
    maxUsage: Int,
    price: Double,
    isActive: Boolean,
    skillId: Long?,
    registrationDefault: Boolean
): JSONObject =
    planPayload(name, description, maxUsage, price, isActive, skillId, registrationDefault)
        .put("planType", planType)

/**
 * 套餐请求体（不含 planType）。
 * skillId 为空时写入 JSON null；registrationDefault 为空时不发送。
 */
fun planPayload(
    name: String,
    description: String,
    maxUsage: Int,
    price: Double,
    isActive: Boolean,
    skillId: Long?,
    registrationDefault: Boolean?
): JSONObject =
    JSONObject()
        .put("name", name)
        .put("description", description)
        .put("maxUsage", maxUsage)
        .put("price", price)
        .put("isActive", isActive)
        .put("skillId", skillId ?: JSONObject.NULL)
        .apply { if (registrationDefault != null) put("registrationDefault", registrationDefault) }
