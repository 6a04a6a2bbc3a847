package com.norlera.app.chat

/** What [BleMesh] reports, from its own thread. */
sealed class MeshEvent {
    /** The peers now linked, one entry per token. */
    class Peers(val peers: List<PeerInfo>) : MeshEvent()

    /** A notice: the French source text of [key] with its arguments. */
    class Failure(val key: String, vararg val args: Any) : MeshEvent()

    /** One framed packet body from the peer named [name]. */
    class Received(val bytes: ByteArray, val name: String) : MeshEvent()
}

/** Declared from worse to better: the mesh keeps the higher ordinal of a peer's two links. */
enum class PeerState { CONNECTING, CONNECTED }

data class PeerInfo(val token: String, val name: String, val state: PeerState, val rssi: Double?)
