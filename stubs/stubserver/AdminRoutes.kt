/*
 * Stand-in for the backend's the management paths (users, approvals, plans, roles, skills, tenants, finance). Part of the stand-in server in StubServer.kt.
 */
package stubserver

fun StubServer.adminRoutes() {
}
