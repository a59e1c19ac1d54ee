/*
 * Stand-in for the backend's image generation and its results (/images/process, content, download); generation is a plain stand-in made from the uploaded photo, no model. Part of the stand-in server in StubServer.kt.
 */
package stubserver

fun StubServer.imageRoutes() {
}
