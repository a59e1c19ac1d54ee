/*
 * Stand-in for the backend's scheme hall paths (/schemes with its filters, its groups and brands).
 * Part of the stand-in server in StubServer.kt.
 */
package stubserver

import org.json.JSONArray

fun StubServer.hallRoutes() {
    // Active schemes the user may use: public ones and those of the user's tenant.
    fun visible(me: UserRow) = store.schemes.filter { it.isActive && (it.isPublic || (it.tenantId != null && it.tenantId == me.tenantId)) }
    route("GET", "/schemes") { call ->
        val group = call.q("groupName").orEmpty()
        val brand = call.q("brand").orEmpty()
        val keyword = call.q("keyword").orEmpty().trim()
        JSONArray(visible(call.me())
            .filter { group.isEmpty() || it.groupName == group }
            .filter { brand.isEmpty() || it.brand == brand }
            .filter { s -> keyword.isEmpty() || listOf(s.name, s.groupName, s.brand, s.description).any { it.contains(keyword, true) } }
            .sortedWith(compareByDescending<SchemeRow> { it.isPinned }.thenByDescending { it.pinnedAt.orEmpty() }.thenBy { it.sortOrder })
            .map { store.schemeJson(it, baseUrl) })
    }
    route("GET", "/schemes/groups") { call -> JSONArray(visible(call.me()).map { it.groupName }.filter { it.isNotBlank() }.distinct()) }
    route("GET", "/schemes/brands") { call -> JSONArray(visible(call.me()).map { it.brand }.filter { it.isNotBlank() }.distinct()) }
}
