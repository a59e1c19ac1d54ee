/*
 * Stand-in for the backend's scheme management (/admin/schemes..., /admin/upload/scheme-cover). Part of the stand-in server in StubServer.kt.
 */
package stubserver

fun StubServer.schemeAdminRoutes() {
}
