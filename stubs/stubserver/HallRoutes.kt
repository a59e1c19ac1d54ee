/*
 * Stand-in for the backend's the scheme hall and sign-up paths (SMS codes, register, reset password, /schemes and its groups and brands). Part of the stand-in server in StubServer.kt.
 */
package stubserver

fun StubServer.hallRoutes() {
}
