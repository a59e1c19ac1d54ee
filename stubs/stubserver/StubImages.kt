/*
 * Stand-in for the backend's image work: plain generated images for the seed data and the
 * captcha, drawn with the JDK alone (no fonts). Not the real server's images.
 */
package stubserver

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

object StubImages {
    init {
        System.setProperty("java.awt.headless", "true")
    }

    fun encode(image: BufferedImage, format: String = "png"): ByteArray =
        ByteArrayOutputStream().also { ImageIO.write(image, format, it) }.toByteArray()

    /** A plain image: a solid colour with one lighter block, so a scheme's pictures differ. */
    fun png(width: Int, height: Int, rgb: Int): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color(rgb)
            fillRect(0, 0, width, height)
            color = Color(shade(rgb, 2))
            fillRect(width / 3, height / 5, width / 3, height * 4 / 5)
            dispose()
        }
        return encode(image)
    }

    fun shade(rgb: Int, step: Int): Int {
        val c = Color(rgb)
        fun up(v: Int) = (v + step * 40).coerceAtMost(255)
        return Color(up(c.red), up(c.green), up(c.blue)).rgb and 0xFFFFFF
    }

    // Segments a-g of each digit, as bits 0-6.
    private val SEGMENTS = intArrayOf(0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F)

    /** The captcha code drawn as seven-segment digits. */
    fun captcha(code: String): ByteArray {
        val image = BufferedImage(30 + code.length * 28, 60, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color(0xE2F8F6)
            fillRect(0, 0, image.width, image.height)
            color = Color(0x0B979A)
            code.forEachIndexed { index, digit ->
                val x = 15 + index * 28
                val bits = SEGMENTS[digit - '0']
                val bars = listOf(
                    intArrayOf(x + 3, 10, 14, 3), intArrayOf(x + 17, 13, 3, 14), intArrayOf(x + 17, 30, 3, 14),
                    intArrayOf(x + 3, 44, 14, 3), intArrayOf(x, 30, 3, 14), intArrayOf(x, 13, 3, 14), intArrayOf(x + 3, 27, 14, 3),
                )
                bars.forEachIndexed { bit, (bx, by, w, h) -> if (bits shr bit and 1 == 1) fillRect(bx, by, w, h) }
            }
            dispose()
        }
        return encode(image)
    }
}
