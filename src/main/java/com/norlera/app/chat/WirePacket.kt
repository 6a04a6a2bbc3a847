/*
 * Encodes a chat packet as one UTF-8 JSON object and decodes it back. toBytes always writes id,
 * kind, sender, text and date, and adds each optional field only when it is non-null. fromBytes
 * checks the size cap, parses the JSON and restores an absent key as null. It returns null instead
 * of throwing on bad input.
 */
package com.norlera.app.chat

import org.json.JSONObject

/** A logical packet and its JSON wire encoding. */
data class WirePacket(
    val id: String,          // messageID (UUID uppercase)
    val kind: MessageKind,
    val sender: String,
    val text: String,
    val date: Double = Wire.nowAppleSeconds(),  // seconds since 2001-01-01
    val location: SharedCoordinate? = null,
    val origin: String? = null,        // original author
    val ttl: Int? = null,              // relays remaining
    val hops: Int? = null,             // relay count so far
    val image: ImagePart? = null,
) {
    fun toBytes(): ByteArray {
        val o = JSONObject()
            .put("id", id)
            .put("kind", kind.raw)
            .put("sender", sender)
            .put("text", text)
            .put("date", date)
        // A null field is left out entirely, and the has() checks in fromBytes depend on that to
        // give null back.
        location?.let { o.put("location", it.toJson()) }
        origin?.let { o.put("origin", it) }
        ttl?.let { o.put("ttl", it) }
        hops?.let { o.put("hops", it) }
        image?.let { o.put("image", it.toJson()) }
        return o.toString().toByteArray(Charsets.UTF_8)
    }

    companion object {
        /** Decode a full packet body; returns null if malformed or over cap. */
        fun fromBytes(bytes: ByteArray): WirePacket? {
            // The cap is checked before parsing, so a body over 16,384 bytes is rejected without
            // building a string.
            if (bytes.size > Wire.MAX_BYTES) return null
            return try {
                val o = JSONObject(String(bytes, Charsets.UTF_8))
                // An unknown kind rejects the whole packet; no default kind is used.
                val kind = MessageKind.from(o.getString("kind")) ?: return null
                // The id is uppercased to match the form of Wire.newId. A missing sender or text
                // becomes an empty string through optString, and a missing date falls back to the
                // current time.
                WirePacket(
                    id = o.getString("id").uppercase(),
                    kind = kind,
                    sender = o.optString("sender"),
                    text = o.optString("text"),
                    date = o.optDouble("date", Wire.nowAppleSeconds()),
                    location = SharedCoordinate.fromJson(o.optJSONObject("location")),
                    origin = if (o.has("origin")) o.getString("origin") else null,
                    ttl = if (o.has("ttl")) o.getInt("ttl") else null,
                    hops = if (o.has("hops")) o.getInt("hops") else null,
                    image = ImagePart.fromJson(o.optJSONObject("image")),
                )
            } catch (e: Throwable) {
                // Any parse or type error ends here as null, such as a missing id or a non-integer
                // ttl.
                null
            }
        }
    }
}
