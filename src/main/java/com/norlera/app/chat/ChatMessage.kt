package com.norlera.app.chat

/**
 * Plain class, so equality is reference identity. Its copy keeps every field except the three
 * image fields, which can be swapped.
 */
class ChatMessage(
    val id: String,
    val sender: String,
    val text: String,
    val date: Long,
    val kind: MessageKind,
    val isMine: Boolean,
    val coordinate: SharedCoordinate? = null,
    val hops: Int = 0,
    /** Decoded image bytes for image messages. */
    val image: ByteArray? = null,
    /** Image transfer progress, 0f–1f. */
    val imageProgress: Float? = null,
    /** The image transfer failed. */
    val imageFailed: Boolean = false,
) {
    /** Returns a copy with the image fields replaced. */
    fun copy(
        image: ByteArray? = this.image,
        imageProgress: Float? = this.imageProgress,
        imageFailed: Boolean = this.imageFailed,
    ): ChatMessage =
        ChatMessage(id, sender, text, date, kind, isMine, coordinate, hops, image, imageProgress, imageFailed)
}
