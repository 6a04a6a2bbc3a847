package com.norlera.app.chat

/** The kind of a chat packet, as its wire string. */
enum class MessageKind(val raw: String) {
    TEXT("text"),
    IMAGE("image"),
    SOS("sos");

    companion object {
        /** Null for a kind this version does not know. */
        fun from(raw: String): MessageKind? = entries.firstOrNull { it.raw == raw }
    }
}
