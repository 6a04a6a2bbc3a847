package com.norlera.app.chat

import java.util.UUID

object Wire {
    const val MAX_BYTES = 16_384      // hard cap per packet
    const val CHUNK_SIZE = 8_000      // payload bytes per chunk
    const val MAX_CHUNKS = 64
    const val MAX_NAME = 40
    const val MAX_TEXT = 1_000
    const val MAX_IMAGE_BYTES = 512_000 // photo size cap
    const val MAX_HOPS = 100

    /** Seconds since 2001-01-01 (Apple reference date). */
    private const val APPLE_EPOCH: Double = 978_307_200.0

    /**
     * Subtracting the 2001 offset from Unix seconds; e.g. 978,307,260 Unix seconds gives 60.0.
     */
    fun nowAppleSeconds(): Double =
        System.currentTimeMillis() / 1000.0 - APPLE_EPOCH

    /**
     * Uppercased so ids compare equal with those decoded by fromBytes, which also uppercases.
     */
    fun newId(): String = UUID.randomUUID().toString().uppercase()
}
