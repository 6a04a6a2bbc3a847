package com.norlera.app.chat

import org.json.JSONObject

/** An approximate position joined to an SOS alert. */
data class SharedCoordinate(val latitude: Double, val longitude: Double) {
    fun toJson(): JSONObject = JSONObject().put("latitude", latitude).put("longitude", longitude)

    companion object {
        /** Null when the object is missing or lacks a coordinate. */
        fun fromJson(o: JSONObject?): SharedCoordinate? {
            o ?: return null
            return runCatching { SharedCoordinate(o.getDouble("latitude"), o.getDouble("longitude")) }.getOrNull()
        }
    }
}
