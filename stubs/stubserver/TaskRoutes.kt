/*
 * Stand-in for the backend's tasks, orders and the console's stats. Part of the stand-in server in StubServer.kt.
 */
package stubserver

fun StubServer.taskRoutes() {
}
