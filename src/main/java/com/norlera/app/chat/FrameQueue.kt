package com.norlera.app.chat

/**
 * An outbound priority queue of framed link chunks. Each enqueued frame is a list of attribute-sized
 * chunks. Urgent frames jump ahead of non-urgent ones but are **always spliced behind a frame already
 * being drained** — so the current frame's chunks stay contiguous.
 */
class FrameQueue {
    private class Frame(val urgent: Boolean, val chunks: ArrayDeque<ByteArray>)

    private val frames = ArrayDeque<Frame>()
    private var inProgress = false // set while frames.first().chunks is partially drained

    /** The chunk to write next, or null when empty. */
    val next: ByteArray? get() = frames.firstOrNull()?.chunks?.firstOrNull()

    fun enqueue(chunks: List<ByteArray>, urgent: Boolean) {
        if (chunks.isEmpty()) return
        val frame = Frame(urgent, ArrayDeque(chunks))
        if (!urgent) { frames.addLast(frame); return }
        // While the front frame is mid-drain, index 0 is off limits. The new urgent frame then
        // goes after any urgent frames already queued, so urgent frames stay first-in first-out.
        var index = if (inProgress) minOf(1, frames.size) else 0
        while (index < frames.size && frames[index].urgent) index++
        frames.add(index, frame)
    }

    /** Called after a frame's chunk is written successfully. */
    fun pop() {
        val front = frames.firstOrNull() ?: return
        if (front.chunks.isEmpty()) return
        front.chunks.removeFirst()
        // inProgress turns on once a multi-chunk frame has lost its first chunk, and turns off
        // when its last chunk is written.
        if (front.chunks.isEmpty()) { frames.removeFirst(); inProgress = false } else inProgress = true
    }

    fun clear() { frames.clear(); inProgress = false }
}
