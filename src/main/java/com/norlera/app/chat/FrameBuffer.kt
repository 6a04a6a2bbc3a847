package com.norlera.app.chat

/** Splits a raw byte stream into packets framed with a 4-byte big-endian length prefix. */
class FrameBuffer {
    private var data = ByteArray(0)

    /** Appends [chunk] and returns every complete inner packet now available. */
    fun append(chunk: ByteArray): List<ByteArray> {
        data += chunk
        val packets = mutableListOf<ByteArray>()
        while (data.size >= 4) {
            // Big-endian: the header bytes 00 00 01 2C give a length of 300.
            val length = ((data[0].toInt() and 0xff) shl 24) or
                ((data[1].toInt() and 0xff) shl 16) or
                ((data[2].toInt() and 0xff) shl 8) or
                (data[3].toInt() and 0xff)
            // 0/negative or oversize (bad framing) -> drop the whole buffer;
            // short -> wait for more bytes.
            if (length <= 0 || length > Wire.MAX_BYTES) {
                // Bytes after the bad header are discarded too, including complete packets behind
                // it. The next append reads its first four bytes as a fresh header.
                data = ByteArray(0)
                break
            }
            if (data.size < 4 + length) break
            packets.add(data.copyOfRange(4, 4 + length))
            // Keep only the remainder, which may begin a partial packet.
            data = data.copyOfRange(4 + length, data.size)
        }
        return packets
    }

    companion object {
        const val MAX_ATTRIBUTE = 512

        fun frame(payload: ByteArray): ByteArray {
            val n = payload.size
            return byteArrayOf(
                (n ushr 24).toByte(), (n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte(),
            ) + payload
        }

        /** Splits [frame] into attribute-sized chunks (clamped to 20..512 bytes). */
        fun chunks(frame: ByteArray, size: Int): List<ByteArray> {
            val step = size.coerceIn(20, MAX_ATTRIBUTE)
            // A 1,030-byte frame at step 512 yields chunks of 512, 512 and 6 bytes.
            return (frame.indices step step).map { i ->
                frame.copyOfRange(i, minOf(i + step, frame.size))
            }
        }
    }
}
