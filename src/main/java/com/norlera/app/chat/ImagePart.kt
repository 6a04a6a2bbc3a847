package com.norlera.app.chat

import android.util.Base64
import org.json.JSONObject

class ImagePart(
    val imageId: String,     // uppercase when read back
    val index: Int,
    val count: Int,
    val data: ByteArray,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("imageID", imageId)
        .put("index", index)
        .put("count", count)
        .put("data", Base64.encodeToString(data, Base64.NO_WRAP))

    companion object {
        /** Returns null when the object is missing, the payload is not base64 or the id is empty. */
        fun fromJson(o: JSONObject?): ImagePart? {
            o ?: return null
            // DEFAULT also accepts the NO_WRAP output of toJson.
            val bytes = runCatching { Base64.decode(o.optString("data"), Base64.DEFAULT) }.getOrNull() ?: return null
            return ImagePart(
                imageId = o.optString("imageID").uppercase().ifEmpty { return null },
                index = o.optInt("index", -1),
                count = o.optInt("count", 0),
                data = bytes,
            )
        }
    }
}
