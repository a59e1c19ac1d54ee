/*
 * Stand-in for the backend's the account's own paths (avatar, password, upgrade and bind applications) and WeChat payment, which is a billing stand-in that always answers unpaid. Part of the stand-in server in StubServer.kt.
 */
package stubserver

fun StubServer.profileRoutes() {
}
