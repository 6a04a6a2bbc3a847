/*
 * Keeps the local chat's Compose state and drives one BleMesh at a time. The mesh's events are
 * posted to the main thread and handled there as peer changes, notices or received packets.
 * Outgoing and relayed packets are marked seen, then sent in batches on a single background
 * thread. Incoming packets are de-duplicated by id, and photos are rebuilt from numbered parts
 * with a timeout. Any packet with ttl left is passed on with ttl lowered and hops raised.
 */
package com.norlera.app.chat

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.norlera.app.AppSettings
import com.norlera.app.tr
import java.util.UUID
import java.util.concurrent.Executors

/**
 * The local chat: runs the [BleMesh], turns its events into Compose state on the main thread,
 * de-duplicates and relays packets, and sends texts, photos and SOS alerts.
 */
class ChatService(private val context: Context) {
    var enabled by mutableStateOf(false)
        private set
    var peers by mutableStateOf<List<PeerInfo>>(emptyList())
        private set
    var messages by mutableStateOf<List<ChatMessage>>(emptyList())
        private set
    var notice by mutableStateOf<String?>(null)
        private set

    /**
     * Null while stopped, and transmit then sends nothing.
     */
    private var mesh: BleMesh? = null
    private val main = Handler(Looper.getMainLooper())
    private val sender = Executors.newSingleThreadExecutor()
    /**
     * Ids of packets sent or already taken in. A packet whose id is here is dropped, so a relayed
     * copy coming back is ignored.
     */
    private val seen = HashSet<String>()
    private val images = HashMap<String, Array<ByteArray?>>() // image id → parts received so far

    /** Short enough to fit the scan response beside the 128-bit service UUID. */
    val token: String
        get() = AppSettings.chatToken.ifEmpty {
            // Created once and stored, so later runs reuse the same token: the first 8 characters
            // of a random UUID string, which are hex digits.
            UUID.randomUUID().toString().take(8).also { AppSettings.chatToken = it }
        }

    private val name: String get() = AppSettings.chatName

    fun start(displayName: String) {
        stop()
        AppSettings.chatName = displayName.trim().take(Wire.MAX_NAME)
        lateinit var started: BleMesh
        // started is lateinit so the callback can check the instance it belongs to. After start or
        // stop replaces the mesh, a late event fails mesh === started and is dropped.
        started = BleMesh(context, token, name) { event -> main.post { if (mesh === started) handle(event) } }
        mesh = started
        enabled = true
        notice = null
        started.start()
    }

    fun stop() {
        mesh?.stop()
        mesh = null
        enabled = false
        peers = emptyList()
    }

    fun sendText(text: String) {
        val body = text.trim().take(Wire.MAX_TEXT)
        if (body.isEmpty()) return
        val packet = outgoing(MessageKind.TEXT, body, Wire.MAX_HOPS)
        // The own message is listed at once with the flag true (received ones get false), before
        // sending. A failed send only sets notice and leaves the message in place.
        messages = messages + ChatMessage(packet.id, name, body, System.currentTimeMillis(), MessageKind.TEXT, true)
        transmit(listOf(packet), urgent = true)
    }

    /** Sends an urgent SOS to every connected peer, with [location] when known. */
    fun sendSos(text: String, location: SharedCoordinate?) {
        // An empty text falls back to the translated default help message, so an SOS always
        // carries a body.
        val body = text.trim().take(Wire.MAX_TEXT).ifEmpty { context.tr("J'ai besoin d'aide !") }
        val packet = outgoing(MessageKind.SOS, body, Wire.MAX_HOPS, location)
        messages = messages + ChatMessage(packet.id, name, body, System.currentTimeMillis(), MessageKind.SOS, true, location)
        transmit(listOf(packet), urgent = true)
    }

    /** Prepares a photo and sends it in parts, behind any text (not urgent). */
    suspend fun sendImage(raw: ByteArray) {
        val data = ImageProcessor.prepare(raw, AppSettings.compressImages)
        // Ceiling division. With 1000 bytes and a hypothetical 400-byte chunk size, (1000 + 399) /
        // 400 = 3 parts. A null result counts as 0 parts.
        val count = (data?.size ?: 0).let { (it + Wire.CHUNK_SIZE - 1) / Wire.CHUNK_SIZE }
        if (data == null || count > Wire.MAX_CHUNKS) {
            notice = context.tr("Impossible de préparer cette image.")
            return
        }
        val imageId = Wire.newId()
        // Compressed photos get a ttl of 3; uncompressed ones get Wire.MAX_HOPS.
        val ttl = if (AppSettings.compressImages) 3 else Wire.MAX_HOPS
        val packets = (0 until count).map { i ->
            val part = data.copyOfRange(i * Wire.CHUNK_SIZE, minOf((i + 1) * Wire.CHUNK_SIZE, data.size))
            outgoing(MessageKind.IMAGE, "", ttl, image = ImagePart(imageId, i, count, part))
        }
        // The local message is keyed by imageId rather than a packet id, because each part has its
        // own id. Receivers key their message by imageId too.
        messages = messages + ChatMessage(imageId, name, "", System.currentTimeMillis(), MessageKind.IMAGE, true, image = data)
        transmit(packets, urgent = false)
    }

    private fun outgoing(kind: MessageKind, text: String, ttl: Int, location: SharedCoordinate? = null, image: ImagePart? = null) =
        WirePacket(Wire.newId(), kind, name, text, location = location, origin = token, ttl = ttl, hops = 0, image = image)
            .also { seen.add(it.id) }

    /** BleMesh.send blocks up to 2 s, so it runs off the main thread; relays fail silently. */
    private fun transmit(packets: List<WirePacket>, urgent: Boolean, relay: Boolean = false) {
        val link = mesh ?: return
        sender.execute {
            // all stops at the first false, so the rest of the batch is not sent once one send
            // fails. A thrown exception becomes the "Envoi impossible" notice.
            val failure = runCatching { packets.all { link.send(it.toBytes(), urgent) } }
                .fold({ if (it) null else context.tr("Personne n'est connecté pour le moment.") },
                    { context.tr("Envoi impossible : %@", it.message ?: it.javaClass.simpleName) })
            // Only the app's own sends post a notice, on the main thread; a failed relay stays
            // silent.
            if (failure != null && !relay) main.post { notice = failure }
        }
    }

    private fun handle(event: MeshEvent) {
        when (event) {
            is MeshEvent.Failure -> notice = context.tr(event.key, *event.args)
            is MeshEvent.Peers -> {
                // Peers are compared by token. Each new token posts a joined notice and each
                // vanished one posts a left notice. Only the last of these remains visible in
                // notice.
                val before = peers.map { it.token }.toSet()
                val after = event.peers.map { it.token }.toSet()
                event.peers.filter { it.token !in before }
                    .forEach { notice = context.tr("%@ a rejoint la discussion", it.name) }
                peers.filter { it.token !in after }
                    .forEach { notice = context.tr("%@ a quitté la discussion", it.name) }
                peers = event.peers
            }
            is MeshEvent.Received -> receive(event.bytes, event.name)
        }
    }

    private fun receive(bytes: ByteArray, linkName: String) {
        val packet = WirePacket.fromBytes(bytes) ?: return
        // seen.add returns false for a known id, so a duplicate is neither shown nor relayed
        // again.
        if (!seen.add(packet.id)) return
        val sender = packet.sender.ifBlank { linkName }
        // The sender's timestamp is turned into an age against Wire.nowAppleSeconds(), then
        // applied to the local clock. For example, a date 5 s behind gives currentTimeMillis() -
        // 5000.
        val date = System.currentTimeMillis() + ((packet.date - Wire.nowAppleSeconds()) * 1000).toLong()
        val hops = packet.hops ?: 0
        if (packet.kind == MessageKind.IMAGE) {
            // An image packet without a part returns here, so it is also never relayed.
            val part = packet.image ?: return
            receivePart(part, ChatMessage(part.imageId, sender, packet.text, date, packet.kind, false, hops = hops))
        } else {
            messages = messages + ChatMessage(packet.id, sender, packet.text, date, packet.kind, false, packet.location, hops)
        }
        val ttl = packet.ttl ?: 0
        if (ttl > 0) {
            // Example: ttl 2 with hops 1 is passed on as ttl 1 with hops 2. A ttl of 0 or a
            // missing ttl stops the packet here. Image parts relay as not urgent, and other kinds
            // as urgent.
            transmit(listOf(packet.copy(ttl = ttl - 1, hops = hops + 1)), packet.kind != MessageKind.IMAGE, relay = true)
        }
    }

    private fun receivePart(part: ImagePart, message: ChatMessage) {
        // Bad counts and indexes are rejected before they size or index the parts array.
        if (part.count !in 1..Wire.MAX_CHUNKS || part.index !in 0 until part.count) return
        // A photo already whole or failed takes no more parts.
        if (messages.any { it.id == part.imageId && it.imageProgress == null }) return
        val parts = images.getOrPut(part.imageId) { arrayOfNulls(part.count) }
        // A part whose count differs from that of the first part seen for this image is ignored.
        if (parts.size != part.count) return
        parts[part.index] = part.data
        val have = parts.count { it != null }
        // When every slot is filled, the parts are joined in index order. Otherwise progress is
        // the filled fraction, for example 3 of 4 parts gives 0.75.
        val whole = if (have == part.count) parts.fold(ByteArray(0)) { all, p -> all + p!! } else null
        val progress = if (whole == null) have.toFloat() / part.count else null
        // The first part to arrive creates the message; later parts only update it.
        if (messages.none { it.id == part.imageId }) messages = messages + message
        update(part.imageId) { it.copy(image = whole, imageProgress = progress) }
        if (whole != null) {
            images.remove(part.imageId)
            return
        }
        // The photo fails when no further part comes within IMAGE_TIMEOUT_MS.
        main.postDelayed({
            // Each part schedules its own check, which fails the photo only if no part has arrived
            // since. This way every new part in effect restarts the wait.
            if (images[part.imageId]?.count { it != null } == have) {
                images.remove(part.imageId)
                update(part.imageId) { it.copy(imageProgress = null, imageFailed = true) }
            }
        }, IMAGE_TIMEOUT_MS)
    }

    private fun update(id: String, change: (ChatMessage) -> ChatMessage) {
        messages = messages.map { if (it.id == id) change(it) else it }
    }

    companion object {
        const val IMAGE_TIMEOUT_MS = 30_000L
    }
}
