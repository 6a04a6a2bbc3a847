/*
 * Tests the chat's wire helpers on their own, without the UI or Bluetooth. It covers framing and
 * chunking, the frame queue's order, the JSON packet codec and its rejections, image preparation,
 * and image part parsing. Robolectric supplies the Android bitmap, EXIF and JSON classes these
 * helpers need.
 */
package com.norlera.app.chat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The framing, queueing and packet rules that the chat rests on. */
@RunWith(RobolectricTestRunner::class)
class WireRulesTest {
    private fun bytes(n: Int, fill: Int = 7) = ByteArray(n) { fill.toByte() }

    @Test
    fun frameBufferSplitsAndJoinsFrames() {
        val a = bytes(300, 1)
        val b = bytes(5, 2)
        // Two frames are sent back to back and fed in three cuts: 2 bytes, then up to byte 200
        // inside the first frame, then the rest. Each frame comes out only once it is complete.
        val stream = FrameBuffer.frame(a) + FrameBuffer.frame(b)
        val buffer = FrameBuffer()
        assertTrue(buffer.append(stream.copyOfRange(0, 2)).isEmpty())
        assertTrue(buffer.append(stream.copyOfRange(2, 200)).isEmpty())
        val out = buffer.append(stream.copyOfRange(200, stream.size))
        assertEquals(2, out.size)
        assertArrayEquals(a, out[0])
        assertArrayEquals(b, out[1])
        // A bad length drops the buffer, the frame behind it included; the next append starts afresh.
        assertTrue(buffer.append(byteArrayOf(0, 0, 0, 0) + FrameBuffer.frame(b)).isEmpty())
        // This write also leaves nothing behind, since the following frame of b comes out alone.
        assertTrue(buffer.append(byteArrayOf(0, 1, 0, 0, 9)).isEmpty())
        assertArrayEquals(b, buffer.append(FrameBuffer.frame(b)).single())
    }

    @Test
    fun chunksAreClampedToTheAttributeSize() {
        // A 600-byte request is capped at 512 and a 3-byte request is raised to 20. So 1030 bytes
        // give 512, 512, 6, and 25 bytes give 20, 5.
        assertEquals(listOf(512, 512, 6), FrameBuffer.chunks(bytes(1030), 600).map { it.size })
        assertEquals(listOf(20, 5), FrameBuffer.chunks(bytes(25), 3).map { it.size })
    }

    @Test
    fun frameQueueRunsUrgentFirstButNeverInsideAFrame() {
        val queue = FrameQueue()
        queue.enqueue(listOf(bytes(1, 1), bytes(1, 2)), urgent = false)
        queue.enqueue(listOf(bytes(1, 3)), urgent = true)
        queue.enqueue(listOf(bytes(1, 4)), urgent = true)
        // Reads the first byte of each chunk, which identifies it, and pops the chunk.
        fun drain(n: Int) = (1..n).map { queue.next!![0].toInt().also { queue.pop() } }
        assertEquals(listOf(3, 4, 1), drain(3))
        // Chunk 1 of the two-chunk frame has already been taken, so the urgent 5 waits until 2
        // completes that frame.
        queue.enqueue(listOf(bytes(1, 5)), urgent = true)
        assertEquals(listOf(2, 5), drain(2))
        assertNull(queue.next)
    }

    @Test
    fun packetsRoundTripAndBadOnesAreRejected() {
        val packet = WirePacket("AB-1", MessageKind.SOS, "Bob", "Aide", 12.5, SharedCoordinate(48.85, 2.35), "z1", 4, 2)
        assertEquals(packet, WirePacket.fromBytes(packet.toBytes()))
        val json = JSONObject(String(packet.toBytes()))
        // An unknown kind, a missing id and a text longer than Wire.MAX_BYTES each decode to null.
        assertNull(WirePacket.fromBytes(json.put("kind", "video").toString().toByteArray()))
        assertNull(WirePacket.fromBytes(JSONObject(String(packet.toBytes())).apply { remove("id") }.toString().toByteArray()))
        assertNull(WirePacket.fromBytes(packet.copy(text = "x".repeat(Wire.MAX_BYTES)).toBytes()))
        // Ids are upper-cased on decode.
        assertEquals("ab-1".uppercase(), WirePacket.fromBytes(packet.copy(id = "ab-1").toBytes())!!.id)
    }

    private fun jpeg(width: Int, height: Int, orientation: Int? = null): ByteArray {
        // A horizontal red gradient on black gives the image real content, and its width and
        // height stay distinguishable.
        val bitmap = Bitmap.createBitmap(IntArray(width * height) { 0xFF000000.toInt() or (it % width * 255 / width shl 16) }, width, height, Bitmap.Config.ARGB_8888)
        val file = File.createTempFile("photo", ".jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // The EXIF orientation tag is written into the file after compression.
        if (orientation != null) ExifInterface(file).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation") }.saveAttributes()
        return file.readBytes().also { file.delete() }
    }

    private fun size(data: ByteArray) = BitmapFactory.decodeByteArray(data, 0, data.size).let { it.width to it.height }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun imagesArePreparedWithinTheirBudget() = runBlocking {
        // Bytes that are not an image give null.
        assertNull(ImageProcessor.prepare("pas une image".toByteArray(), true))
        val large = ImageProcessor.prepare(jpeg(3000, 2000), compress = true)!!
        assertTrue(large.size <= 70_000)
        // A 3000×2000 image is scaled so its long side is 800 while keeping 3:2; 2000×800/3000 =
        // 533.3, which comes out as 533.
        assertEquals(800 to 533, size(large))
        val rotated = ImageProcessor.prepare(jpeg(200, 100, ExifInterface.ORIENTATION_ROTATE_90), compress = false)!!
        // ROTATE_90 is applied, so the 200×100 source comes back as 100×200.
        assertEquals(100 to 200, size(rotated))
    }

    @Test
    fun imagePartsRejectMissingObjectsBadDataAndEmptyIds() {
        val part = ImagePart("ab", 1, 3, byteArrayOf(1, 2))
        val back = ImagePart.fromJson(part.toJson())!!
        // Image ids are upper-cased on decode, as packet ids are.
        assertEquals(listOf("AB", 1, 3), listOf(back.imageId, back.index, back.count))
        assertArrayEquals(part.data, back.data)
        assertNull(ImagePart.fromJson(null))
        // A data value of "A", an empty imageID and a null object are all rejected.
        assertNull(ImagePart.fromJson(part.toJson().put("data", "A")))
        assertNull(ImagePart.fromJson(part.toJson().put("imageID", "")))
    }
}
