/*
 * Runs a chat mesh over Bluetooth Low Energy in which each device is at once a GATT server that
 * advertises and a central that scans and connects, so two phones may hold two links to each
 * other. A dedicated HandlerThread owns all the state maps; Bluetooth callbacks mostly re-post
 * their work onto it, and send blocks its caller until that thread has queued the frame. An
 * outgoing link goes through MTU request, service discovery, identity read, identity write and
 * notification subscription before it is ready, while an incoming link becomes usable once its
 * central subscribes. Frames are cut into MTU-sized chunks, sent one at a time, reassembled per
 * link and delivered through onEvent along with peer lists. A three-second tick times out stalled
 * links, retries connections and restarts scanning.
 */
package com.norlera.app.chat

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelUuid
import androidx.core.content.ContextCompat
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** Bluetooth Low Energy mesh for proximity. */
class BleMesh(
    private val context: Context,
    private val token: String,
    displayName: String,
    private val onEvent: (MeshEvent) -> Unit,
) {
    /**
     * Capped here so that identityData, and therefore what peers parse, never carries a longer
     * name.
     */
    private val displayName = displayName.take(Wire.MAX_NAME)
    /**
     * Started at construction; every post and postDelayed in this class targets this looper, and
     * stop() quits it, so an instance cannot be started again after stop.
     */
    private val thread = HandlerThread("norlera-ble").apply { start() }
    private val handler = Handler(thread.looper)

    /**
     * May be null on devices without Bluetooth, in which case adapter is null too and startRadios
     * only posts a notice.
     */
    private val manager = context.getSystemService(BluetoothManager::class.java)
    private val adapter = manager?.adapter

    // --- Discovery / connection state (handler-thread only) ---
    private class Discovered(val device: BluetoothDevice, var token: String?, val firstSeen: Long, var lastSeen: Long)
    /**
     * One link where this device acts as central; it moves from connecting to ready as the
     * handshake callbacks set its fields in order.
     */
    private class Outgoing(val device: BluetoothDevice) {
        var gatt: BluetoothGatt? = null
        var peerToken: String? = null
        var peerName: String? = null
        val startedAt = System.currentTimeMillis()
        var ready = false
        /**
         * 23 is the default ATT MTU until onMtuChanged reports a larger negotiated value.
         */
        var mtu = 23
        val queue = FrameQueue()
        val buffer = FrameBuffer()
        /**
         * True while one characteristic write is in flight; writeNext refuses to start another
         * until onCharacteristicWrite clears it.
         */
        var writing = false
        var identityChar: BluetoothGattCharacteristic? = null
        var messageChar: BluetoothGattCharacteristic? = null
    }
    /**
     * One link where a remote central is connected to our GATT server; it carries traffic only
     * after the central writes the message CCCD.
     */
    private class Incoming(val device: BluetoothDevice) {
        var peerToken: String? = null
        var peerName: String? = null
        var subscribed = false
        val createdAt = System.currentTimeMillis()
        val queue = FrameQueue()
        val buffer = FrameBuffer()
    }

    /**
     * Keyed by device address, not by token: the same peer may appear under several addresses, and
     * tokens are merged only in publish and pruneDuplicates.
     */
    private val discovered = HashMap<String, Discovered>()  // device address → info
    private val outgoing = HashMap<String, Outgoing>()      // device address → link
    private val incoming = HashMap<String, Incoming>()     // central address → link
    /**
     * Absent entries fall back to the default MTU of 23 in send.
     */
    private val serverMtu = HashMap<String, Int>()         // central address → negotiated MTU
    /**
     * Queued long-write fragments per central as (characteristic, offset, bytes), held until
     * onExecuteWrite assembles or discards them.
     */
    private val preparedWrites = HashMap<String, MutableList<Triple<UUID, Int, ByteArray>>>()
    /**
     * Kept across stopRadios, so smoothing continues from the last value if the same token is seen
     * again.
     */
    private val rssiByToken = HashMap<String, Double>()    // smoothed signal strength per peer
    private var server: BluetoothGattServer? = null
    private var messageCharacteristic: BluetoothGattCharacteristic? = null
    private var scanning = false
    private var advertising = false
    private var notifying = false
    private var running = false
    /**
     * Remembers the last failure text so that repeated identical notices are reported once.
     */
    private var lastNotice: String? = null

    /**
     * The Boolean is only whether the block was posted; the real startup runs later on the BLE
     * thread and a second call is a no-op.
     */
    fun start(): Boolean = handler.post {
        if (running) return@post
        running = true
        ContextCompat.registerReceiver(
            context,
            stateReceiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        startRadios()
        handler.postDelayed(tickRunnable, TICK_MS)
    }

    /**
     * Quits the thread only after the posted teardown, so radios are stopped and an empty peer
     * list is sent before the looper ends.
     */
    fun stop() {
        handler.post {
            running = false
            handler.removeCallbacks(tickRunnable)
            runCatching { context.unregisterReceiver(stateReceiver) }
            stopRadios()
            onEvent(MeshEvent.Peers(emptyList()))
            thread.quitSafely()
        }
    }

    /** Queue a frame to reach every connected peer. Real radio work runs on the BLE thread. */
    fun send(data: ByteArray, urgent: Boolean = true): Boolean {
        // Rejected before any posting, so oversized data never reaches the framing or the wait.
        if (data.size > Wire.MAX_BYTES) return false
        // Called from the BLE thread itself, the posted block cannot run until this call returns,
        // so the wait times out and false is returned.
        val latch = CountDownLatch(1)
        val result = AtomicBoolean(false)
        handler.post {
            if (running) {
                val framed = FrameBuffer.frame(data)
                // Holds peer tokens already served so a peer linked both ways gets the frame once;
                // outgoing links are tried first and win.
                val reached = HashSet<String>()
                for (link in outgoing.values) {
                    val peer = link.peerToken ?: continue
                    if (!link.ready || peer in reached) continue
                    // Chunk size is the MTU minus the 3-byte ATT header. At the default MTU of 23
                    // each write carries 20 bytes; at 517, chunks clamps it to the 512-byte limit.
                    link.queue.enqueue(FrameBuffer.chunks(framed, link.mtu - 3), urgent)
                    reached.add(peer)
                    writeNext(link)
                }
                // Incoming links are only queued here; the single pumpNotifications call below
                // starts sending to them.
                for (link in incoming.values) {
                    val peer = link.peerToken ?: continue
                    if (!link.subscribed || peer in reached) continue
                    val mtu = serverMtu[link.device.address] ?: 23
                    link.queue.enqueue(FrameBuffer.chunks(framed, mtu - 3), urgent)
                    reached.add(peer)
                }
                pumpNotifications()
                result.set(reached.isNotEmpty())
            }
            latch.countDown()
        }
        // If the thread is busy or gone for 2 seconds, result stays false even if the block runs
        // later and queues the frame.
        latch.await(2, TimeUnit.SECONDS)
        return result.get()
    }

    // --- Radio lifecycle ---

    private val identityData: ByteArray
        get() = (token + "\n" + displayName).toByteArray(Charsets.UTF_8)

    /**
     * Advertising is not started here: openServer registers the service, and onServiceAdded starts
     * advertising once that succeeds.
     */
    private fun startRadios() {
        if (adapter == null || !adapter.isEnabled) {
            notice("Le Bluetooth est désactivé. Activez-le pour discuter même sans Wi-Fi.")
            return
        }
        try {
            // Any exception, such as a missing runtime permission, is reported as the permission
            // notice instead of crashing the thread.
            openServer()
            startScan()
        } catch (error: Exception) {
            notice("Autorisez le Bluetooth et la position pour trouver les personnes proches.")
        }
    }

    /**
     * Each teardown call is best effort; the state below is reset even if a call throws, and
     * publish then reports an empty peer list.
     */
    private fun stopRadios() {
        try {
            if (scanning) adapter?.bluetoothLeScanner?.stopScan(scanCallback)
            if (advertising) adapter?.bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback)
            for (link in outgoing.values) {
                link.gatt?.disconnect()
                link.gatt?.close()
            }
            server?.close()
        } catch (error: Exception) { /* ignored: best effort teardown */ }
        scanning = false
        advertising = false
        server = null
        messageCharacteristic = null
        discovered.clear()
        outgoing.clear()
        incoming.clear()
        serverMtu.clear()
        preparedWrites.clear()
        notifying = false
        publish()
    }

    /**
     * Consecutive duplicates are dropped: two STATE_OFF broadcasts yield one Failure event until
     * lastNotice is reset.
     */
    private fun notice(key: String) {
        if (key == lastNotice) return
        lastNotice = key
        onEvent(MeshEvent.Failure(key))
    }

    /**
     * Read on the main thread but acted on through the handler, so state changes stay on the BLE
     * thread and are ignored after stop.
     */
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Int.MIN_VALUE)
            handler.post {
                if (!running) return@post
                when (state) {
                    // Clearing lastNotice lets the same failure text be reported again if
                    // Bluetooth is turned off a second time.
                    BluetoothAdapter.STATE_ON -> { lastNotice = null; startRadios() }
                    BluetoothAdapter.STATE_OFF -> { stopRadios(); notice("Le Bluetooth est désactivé. Activez-le pour discuter même sans Wi-Fi.") }
                    else -> {}
                }
            }
        }
    }

    // --- Server (peripheral): central writes + notifications ---

    private fun openServer() {
        // The server is opened once per radio session; stopRadios sets it back to null so a later
        // STATE_ON reopens it.
        if (server != null) return
        val opened = manager?.openGattServer(context, serverCallback) ?: return
        // Peers read this to learn our token and name and write it to give us theirs, both in
        // identityData's format.
        val identity = BluetoothGattCharacteristic(
            IDENTITY,
            BluetoothGattCharacteristic.PROPERTY_READ or
                BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_READ or
                BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
        // Centrals write chunks into it and we notify chunks back through it; notifications need
        // the CCCD added below.
        val message = BluetoothGattCharacteristic(
            MESSAGE,
            BluetoothGattCharacteristic.PROPERTY_WRITE or
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
        message.addDescriptor(
            BluetoothGattDescriptor(
                CCCD,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
            ),
        )
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(identity)
        service.addCharacteristic(message)
        // Stored before addService so that read and write requests arriving once the service is
        // registered can already answer through it.
        server = opened
        messageCharacteristic = message
        opened.addService(service)
    }

    /**
     * Called only from onServiceAdded, after the GATT service exists, so connecting centrals
     * always find the characteristics.
     */
    private fun startAdvertising() {
        val advertiser = adapter?.bluetoothLeAdvertiser
        if (advertiser == null) {
            notice("Ce téléphone ne permet pas d’être visible en Bluetooth. Vous pouvez quand même rejoindre les autres.")
            return
        }
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            .setConnectable(true)
            .build()
        // The main packet has just the service UUID, which is what the scan filter matches on.
        val data = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .addServiceUuid(ParcelUuid(SERVICE))
            .build()
        // The scan response carries our token as ASCII service data, so scanners can skip
        // themselves and apply the tie-break before connecting.
        val response = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .addServiceData(ParcelUuid(SERVICE), token.toByteArray(Charsets.US_ASCII))
            .build()
        advertiser.startAdvertising(settings, data, response, advertiseCallback)
    }

    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
            handler.post { advertising = true }
        }
        override fun onStartFailure(errorCode: Int) {
            handler.post {
                advertising = false
                if (errorCode == ADVERTISE_FAILED_FEATURE_UNSUPPORTED) {
                    notice("Ce téléphone ne permet pas d’être visible en Bluetooth. Vous pouvez quand même rejoindre les autres.")
                }
            }
        }
    }

    // --- Scanning + connection establishment (central role on the same device) ---

    private fun startScan() {
        // Guarded by the flag; onScanFailed clears it so that tick can try again.
        if (scanning) return
        val scanner = adapter?.bluetoothLeScanner ?: return
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE)).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(listOf(filter), settings, scanCallback)
        scanning = true
    }

    private val scanCallback = object : ScanCallback() {
        // Runs on a binder thread, so only the parsed values are handed to the handler.
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device ?: return
            val record = result.scanRecord
            // A device name starting with NAME_PREFIX gives the token as the rest of the name; a
            // name equal to the prefix alone yields null.
            val fromName = record?.deviceName?.let {
                if (it.startsWith(NAME_PREFIX)) it.removePrefix(NAME_PREFIX).ifEmpty { null } else null
            }
            val fromData = record?.getServiceData(ParcelUuid(SERVICE))
                ?.let { String(it, Charsets.US_ASCII) }?.ifEmpty { null }
            // The name-derived token wins over service data; both null means the token is learned
            // later from the identity read.
            val advertisedToken = fromName ?: fromData
            val rssi = result.rssi
            handler.post { onDiscovered(device, advertisedToken, rssi) }
        }
        override fun onScanFailed(errorCode: Int) {
            handler.post { scanning = false }
        }
    }

    /**
     * Refreshes an existing entry and returns; connection retries for known devices happen in
     * tick, so only a first sighting connects here.
     */
    private fun onDiscovered(device: BluetoothDevice, advertisedToken: String?, rssi: Int) {
        if (!running) return
        // A null advertised token passes this check, so our own device may be connected to until
        // the identity read reveals it.
        if (advertisedToken == token) return // never connect to our own beacon
        val now = System.currentTimeMillis()
        val existing = discovered[device.address]
        if (existing != null) {
            existing.lastSeen = now
            if (advertisedToken != null) existing.token = advertisedToken
            recordRssi(rssi.toDouble(), existing.token)
            return
        }
        recordRssi(rssi.toDouble(), advertisedToken)
        val info = Discovered(device, advertisedToken, now, now)
        discovered[device.address] = info
        if (!outgoing.containsKey(device.address) && shouldConnect(info)) connect(device)
    }

    /**
     * An incoming link counts only once subscribed, while any outgoing link counts even before it
     * is ready.
     */
    private fun hasLink(peer: String): Boolean =
        outgoing.values.any { it.peerToken == peer } ||
            incoming.values.any { it.peerToken == peer && it.subscribed }

    /**
     * Tie-break when both sides see each other: the side with the lexically larger token waits 8 s
     * after first sighting, e.g. "b" waits while "a" connects at once, so "b" usually finds an
     * incoming link and skips connecting.
     */
    private fun shouldConnect(info: Discovered): Boolean {
        val peer = info.token ?: return true // token unknown: connect to learn it
        if (peer == token || hasLink(peer)) return false
        // Deferred tie-break by discovery time
        if (token > peer && System.currentTimeMillis() - info.firstSeen <= 8000L) return false
        return true
    }

    @SuppressLint("MissingPermission")
    private fun connect(device: BluetoothDevice) {
        // The map entry is made before connectGatt so that callbacks arriving quickly already find
        // the link.
        if (adapter?.isEnabled != true || outgoing.containsKey(device.address)) return
        val link = Outgoing(device)
        outgoing[device.address] = link
        try {
            link.gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        } catch (error: Exception) {
            outgoing.remove(device.address)
        }
    }

    @SuppressLint("MissingPermission")
    private fun dropOutgoing(address: String) {
        // Removing the entry first makes late callbacks and pending retries for this address find
        // nothing and stop.
        val link = outgoing.remove(address) ?: return
        try {
            link.gatt?.disconnect()
            link.gatt?.close()
        } catch (error: Exception) {}
        publish()
    }

    /** If two links exist to the same peer (both sides connect), keep the ready one. */
    private fun pruneDuplicates(peer: String) {
        // Duplicates among our own outgoing links: keep a ready one if any, else whichever the map
        // yields first.
        val matches = outgoing.filterValues { it.peerToken == peer }
        if (matches.size > 1) {
            val keep = matches.entries.firstOrNull { it.value.ready }?.key ?: matches.keys.first()
            for (address in matches.keys.filter { it != keep }) dropOutgoing(address)
        }
        val hasIncoming = incoming.values.any { it.peerToken == peer && it.subscribed }
        // Same rule as shouldConnect: the larger token yields, so it keeps the peer's incoming
        // link and drops its own outgoing ones.
        if (hasIncoming && token > peer) {
            // Their connection is kept: drop our outgoing link to them
            for (address in outgoing.filterValues { it.peerToken == peer }.keys.toList()) dropOutgoing(address)
        }
    }

    /**
     * Each callback comes on a binder thread and posts to the handler; the link is looked up again
     * there because it may have been dropped meanwhile.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            val address = gatt.device.address
            handler.post {
                val link = outgoing[address]
                // A connection for an address we no longer track, or after stop, is closed so the
                // Bluetooth client slot is released.
                if (link == null || !running) { runCatching { gatt.close() }; return@post }
                link.gatt = gatt
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        try {
                            // If the MTU request cannot be issued, discovery starts now; otherwise
                            // onMtuChanged starts it.
                            if (!gatt.requestMtu(517)) gatt.discoverServices()
                        } catch (e: Exception) { dropOutgoing(address) }
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> dropOutgoing(address)
                }
            }
        }

        // A failed negotiation keeps mtu at 23, and discovery goes ahead either way.
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            val address = gatt.device.address
            handler.post {
                val link = outgoing[address] ?: return@post
                if (status == BluetoothGatt.GATT_SUCCESS) link.mtu = mtu
                try { gatt.discoverServices() } catch (e: Exception) { dropOutgoing(address) }
            }
        }

        // The link is usable only if both our characteristics are present; it then reads the
        // peer's identity.
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val address = gatt.device.address
            handler.post {
                val link = outgoing[address] ?: return@post
                val service = gatt.getService(SERVICE)
                link.identityChar = service?.getCharacteristic(IDENTITY)
                link.messageChar = service?.getCharacteristic(MESSAGE)
                val identity = link.identityChar
                if (status != BluetoothGatt.GATT_SUCCESS || identity == null || link.messageChar == null) {
                    dropOutgoing(address)
                } else {
                    try { gatt.readCharacteristic(identity) } catch (e: Exception) { dropOutgoing(address) }
                }
            }
        }

        @Deprecated("Android 12 et moins")
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // On API 33 and up the stack calls the overload with a value parameter, so this one
            // handles only older versions.
            @Suppress("DEPRECATION")
            if (Build.VERSION.SDK_INT < 33) handleRead(gatt, characteristic.uuid, characteristic.value ?: ByteArray(0), status)
        }
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            handleRead(gatt, characteristic.uuid, value, status)
        }
        // First read of the identity: sets the peer token and name, then continues the handshake
        // by writing ours.
        private fun handleRead(gatt: BluetoothGatt, uuid: UUID, value: ByteArray, status: Int) {
            val address = gatt.device.address
            handler.post {
                val link = outgoing[address] ?: return@post
                // Once a token is known, later reads are ignored so the handshake does not
                // restart.
                if (uuid != IDENTITY || link.peerToken != null) return@post
                val ident = parseIdentity(value)
                if (status != BluetoothGatt.GATT_SUCCESS || ident == null || ident.first == token) {
                    dropOutgoing(address); return@post
                }
                // If the peer already reached us and our token is larger, this link loses the
                // tie-break before it becomes ready.
                val alreadyIncoming = incoming.values.any { it.peerToken == ident.first && it.subscribed }
                if (alreadyIncoming && token > ident.first) { dropOutgoing(address); return@post }
                link.peerToken = ident.first
                link.peerName = ident.second
                discovered[address]?.token = ident.first
                publish()
                writeIdentity(link)
            }
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            handleChanged(gatt, characteristic.uuid, value)
        }
        @Deprecated("Android 12 et moins")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            if (Build.VERSION.SDK_INT < 33) handleChanged(gatt, characteristic.uuid, characteristic.value ?: ByteArray(0))
        }
        // Notifications from the peer are fed into the link's buffer, which returns the complete
        // frames it now holds; each becomes a Received event.
        private fun handleChanged(gatt: BluetoothGatt, uuid: UUID, value: ByteArray) {
            val address = gatt.device.address
            handler.post {
                val link = outgoing[address] ?: return@post
                if (uuid != MESSAGE) return@post
                val name = link.peerName ?: "Anonyme"
                for (frame in link.buffer.append(value)) onEvent(MeshEvent.Received(frame, name))
            }
        }

        // The status of the identity write is not checked: success or failure, the handshake
        // continues with subscribing.
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val address = gatt.device.address
            val uuid = characteristic.uuid
            handler.post {
                val link = outgoing[address] ?: return@post
                if (uuid == IDENTITY) {
                    enableNotifications(link)
                } else {
                    link.writing = false
                    // A failed message write empties the link's queue and tears the link down;
                    // queued chunks are not sent over another link.
                    if (status != BluetoothGatt.GATT_SUCCESS) { link.queue.clear(); dropOutgoing(address) }
                    else writeNext(link)
                }
            }
        }

        // The only descriptor written on outgoing links is the message CCCD, so its success marks
        // the link ready.
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            val address = gatt.device.address
            handler.post {
                val link = outgoing[address] ?: return@post
                if (status != BluetoothGatt.GATT_SUCCESS) { dropOutgoing(address); return@post }
                link.ready = true
                // Both peers may now be linked both ways; pruning runs before publish so the peer
                // list reflects the kept link.
                link.peerToken?.let { pruneDuplicates(it) }
                publish()
                writeNext(link)
            }
        }

        // A changed service layout invalidates the cached characteristics, so the link is dropped
        // and tick reconnects.
        override fun onServiceChanged(gatt: BluetoothGatt) {
            val address = gatt.device.address
            handler.post { dropOutgoing(address) }
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
            val address = gatt.device.address
            handler.post {
                if (status == BluetoothGatt.GATT_SUCCESS) recordRssi(rssi.toDouble(), outgoing[address]?.peerToken)
            }
        }
    }

    /**
     * Exponential smoothing weighted 3 to 1 toward history: previous -60 and reading -80 give
     * -60·0.75 + -80·0.25 = -65. Readings of 0 or above and -120 or below are ignored.
     */
    private fun recordRssi(value: Double, peer: String?) {
        if (peer == null || value >= 0 || value <= -120) return // ignore out-of-range readings
        val previous = rssiByToken[peer]
        rssiByToken[peer] = if (previous == null) value else previous * 0.75 + value * 0.25
    }

    /**
     * Called every TICK_MS from tickRunnable on the BLE thread.
     */
    private fun tick() {
        val now = System.currentTimeMillis()
        // Read RSSI only on idle links
        try {
            // An exception from one readRemoteRssi leaves the remaining links unread until the
            // next tick.
            for (link in outgoing.values.filter { it.ready && !it.writing }) link.gatt?.readRemoteRssi()
        } catch (error: Exception) {}
        // Abort outgoing negotiations that never completed
        for (address in outgoing.filterValues { !it.ready && now - it.startedAt > 15000L }.keys.toList()) {
            dropOutgoing(address)
        }
        // Drop incoming (central-role) links that never subscribed
        val stale = incoming.filterValues { !it.subscribed && now - it.createdAt > 20000L }.keys
        // An incoming link created by a write but never subscribed is removed after 20 s.
        if (stale.isNotEmpty()) { for (address in stale.toList()) incoming.remove(address); publish() }
        // Forget stale discoveries, then maintain connections
        for (address in discovered.filter { !outgoing.containsKey(it.key) && now - it.value.lastSeen > 30000L }.keys.toList()) {
            discovered.remove(address)
        }
        // Iterates over a copy because connect adds to outgoing and shouldConnect's 8 s tie-break
        // delay has by now expired for older sightings.
        for (info in discovered.values.toList()) {
            if (!outgoing.containsKey(info.device.address) && shouldConnect(info)) connect(info.device)
        }
        // Restarts scanning after onScanFailed or after radios were brought back up.
        if (!scanning && adapter?.isEnabled == true) runCatching { startScan() }
        publish()
    }

    // --- Central-role writing (with write queueing) ---

    @SuppressLint("MissingPermission")
    private fun writeNext(link: Outgoing) {
        // Only one write per link is in flight; onCharacteristicWrite calls this again to send the
        // next chunk.
        if (link.writing || !link.ready) return
        // The chunk is peeked, not popped, so a write the stack rejects can be retried with the
        // same data.
        val chunk = link.queue.next ?: return
        val gatt = link.gatt ?: return
        val characteristic = link.messageChar ?: return
        val written = try {
            if (Build.VERSION.SDK_INT >= 33) {
                gatt.writeCharacteristic(characteristic, chunk, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) ==
                    BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                @Suppress("DEPRECATION")
                characteristic.setValue(chunk)
                @Suppress("DEPRECATION")
                gatt.writeCharacteristic(characteristic)
            }
        } catch (error: Exception) {
            false
        }
        // Popped only once the stack accepts the write; the retry below runs only while this same
        // link object is still in the map.
        if (written) {
            link.writing = true
            link.queue.pop()
        } else {
            // Radio busy: retry shortly, while the link is still tracked
            handler.postDelayed({ if (outgoing[link.device.address] === link) writeNext(link) }, 40)
        }
    }

    @SuppressLint("MissingPermission")
    private fun writeIdentity(link: Outgoing) {
        // Sends our token and name so the peer's server can name this link.
        val gatt = link.gatt ?: return
        val characteristic = link.identityChar ?: return
        val ok = try {
            if (Build.VERSION.SDK_INT >= 33) {
                gatt.writeCharacteristic(characteristic, identityData, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) ==
                    BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                @Suppress("DEPRECATION")
                characteristic.setValue(identityData)
                @Suppress("DEPRECATION")
                gatt.writeCharacteristic(characteristic)
            }
        } catch (error: Exception) { false }
        // If the write cannot start there will be no onCharacteristicWrite, so subscribing is done
        // now to keep the handshake moving.
        if (!ok) enableNotifications(link)
    }

    @SuppressLint("MissingPermission")
    private fun enableNotifications(link: Outgoing) {
        // Last handshake step: enables notifications locally, then writes the CCCD so the peer
        // starts notifying.
        val gatt = link.gatt ?: return
        val characteristic = link.messageChar ?: return
        val descriptor = characteristic.getDescriptor(CCCD)
        try {
            gatt.setCharacteristicNotification(characteristic, true)
            // Without a CCCD there is no descriptor write to wait for, so the link is marked ready
            // at once.
            if (descriptor == null) {
                link.ready = true; publish(); return
            }
            val ok = if (Build.VERSION.SDK_INT >= 33) {
                gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                @Suppress("DEPRECATION")
                gatt.writeDescriptor(descriptor)
            }
            // A busy stack is retried every 60 ms while this same link is tracked;
            // onDescriptorWrite completes the step.
            if (!ok) handler.postDelayed({ if (outgoing[link.device.address] === link) enableNotifications(link) }, 60)
        } catch (error: Exception) { dropOutgoing(link.device.address) }
    }

    // --- Peripheral-role (server) GATT callbacks ---

    private val serverCallback = object : BluetoothGattServerCallback() {
        // Advertising starts only once the service is registered; on failure the GATT status is
        // passed as the event's second argument.
        override fun onServiceAdded(status: Int, service: BluetoothGattService?) {
            handler.post {
                if (!running) return@post
                if (status == BluetoothGatt.GATT_SUCCESS) runCatching { startAdvertising() }
                else onEvent(MeshEvent.Failure("Bluetooth indisponible : %@", "GATT $status"))
            }
        }

        // Connects are ignored here; an incoming link is created later by a write or subscription,
        // and a disconnect clears all per-central state.
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            if (newState != BluetoothProfile.STATE_DISCONNECTED) return
            handler.post {
                serverMtu.remove(device.address)
                preparedWrites.remove(device.address)
                if (incoming.remove(device.address) != null) publish()
            }
        }

        // Read by send when chunking notifications for this central.
        override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
            handler.post { serverMtu[device.address] = mtu }
        }

        @SuppressLint("MissingPermission")
        override fun onCharacteristicReadRequest(device: BluetoothDevice, requestId: Int, offset: Int, characteristic: BluetoothGattCharacteristic) {
            // Answered directly on the binder thread; reads other than the identity are refused.
            val gattServer = server ?: return
            if (characteristic.uuid != IDENTITY) {
                runCatching { gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, offset, null) }
                return
            }
            val data = identityData
            // Offset reads return the tail of identityData: with 30 bytes, offset 22 returns 8
            // bytes, offset 30 an empty array, offset 31 an error.
            if (offset > data.size) { runCatching { gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null) }; return }
            runCatching { gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, data.copyOfRange(offset, data.size)) }
        }

        @SuppressLint("MissingPermission")
        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?,
        ) {
            val bytes = value ?: ByteArray(0)
            val uuid = characteristic.uuid
            // Each fragment must end within 512 bytes: offset 500 with 20 bytes fails with invalid
            // length, and offset 600 fails with invalid offset.
            if (preparedWrite && (offset < 0 || offset > MAX_ATTRIBUTE_LENGTH || bytes.size > MAX_ATTRIBUTE_LENGTH - offset)) {
                val status = if (offset < 0 || offset > MAX_ATTRIBUTE_LENGTH) BluetoothGatt.GATT_INVALID_OFFSET
                    else BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH
                if (responseNeeded) runCatching { server?.sendResponse(device, requestId, status, offset, null) }
                return
            }
            handler.post {
                if (preparedWrite) {
                    val pending = preparedWrites.getOrPut(device.address) { mutableListOf() }
                    // The list of fragments per central is capped at 512 entries; further
                    // fragments are dropped silently.
                    if (pending.size < MAX_ATTRIBUTE_LENGTH) pending.add(Triple(uuid, offset, bytes))
                } else {
                    handleWrite(device, uuid, bytes)
                }
            }
            // The response is sent right away on the binder thread, before the handler processes
            // the write, and echoes the received bytes.
            if (responseNeeded) runCatching { server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, bytes) }
        }

        @SuppressLint("MissingPermission")
        override fun onExecuteWrite(device: BluetoothDevice, requestId: Int, execute: Boolean) {
            handler.post {
                // The fragments are removed whether executed or cancelled, so a cancelled long
                // write leaves nothing behind.
                val pending = preparedWrites.remove(device.address) ?: emptyList()
                if (execute) {
                    for ((uuid, chunks) in pending.groupBy { it.first }) {
                        // Buffer length is the furthest fragment end: fragments at offset 0 with
                        // 18 bytes and offset 18 with 10 bytes give 28 bytes. Gaps stay zero, and
                        // later offsets overwrite overlaps.
                        val combined = ByteArray(chunks.maxOf { it.second + it.third.size })
                        for (c in chunks.sortedBy { it.second }) c.third.copyInto(combined, c.second)
                        handleWrite(device, uuid, combined)
                    }
                }
            }
            runCatching { server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null) }
        }

        @SuppressLint("MissingPermission")
        override fun onDescriptorReadRequest(device: BluetoothDevice, requestId: Int, offset: Int, descriptor: BluetoothGattDescriptor) {
            // Always reports notifications as disabled, whatever this central has subscribed.
            runCatching { server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) }
        }

        @SuppressLint("MissingPermission")
        override fun onDescriptorWriteRequest(
            device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?,
        ) {
            // Bit 0 of the first CCCD byte enables notifications: 01 00 subscribes, 00 00
            // unsubscribes, and an empty value counts as unsubscribe.
            val subscribe = value != null && value.isNotEmpty() && (value[0].toInt() and 0x01) != 0
            val isMessageCccd = descriptor.uuid == CCCD &&
                descriptor.characteristic?.uuid == MESSAGE
            handler.post {
                if (isMessageCccd) {
                    if (subscribe) {
                        val link = incoming.getOrPut(device.address) { Incoming(device) }
                        link.subscribed = true
                        link.peerToken?.let { pruneDuplicates(it) }
                    } else {
                        // Unsubscribing removes the whole link, including its identity and any
                        // queued chunks.
                        incoming.remove(device.address)
                    }
                    publish()
                    pumpNotifications()
                }
            }
            // The written value is echoed in the response, sent before the handler has applied the
            // subscription.
            if (responseNeeded) runCatching { server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value) }
        }

        // Clears the single in-flight flag so the next queued chunk, for any central, can be
        // notified.
        override fun onNotificationSent(device: BluetoothDevice, status: Int) {
            handler.post { notifying = false; pumpNotifications() }
        }
    }

    /**
     * Runs on the BLE thread; any write, even before subscription, creates an incoming link that
     * tick removes after 20 s unless it subscribes.
     */
    private fun handleWrite(device: BluetoothDevice, uuid: UUID, value: ByteArray) {
        val link = incoming.getOrPut(device.address) { Incoming(device) }
        if (uuid == IDENTITY) {
            val ident = parseIdentity(value) ?: return
            // An identity carrying our own token is ignored, leaving the link without a peer
            // token.
            if (ident.first == token) return
            link.peerToken = ident.first
            link.peerName = ident.second
            publish()
        } else if (uuid == MESSAGE) {
            val name = link.peerName ?: "Anonyme"
            for (frame in link.buffer.append(value)) onEvent(MeshEvent.Received(frame, name))
        }
    }

    @SuppressLint("MissingPermission")
    private fun pumpNotifications() {
        // Only one notification is in flight across all centrals; onNotificationSent clears the
        // flag and calls this again.
        if (notifying) return
        val gattServer = server ?: return
        val characteristic = messageCharacteristic ?: return
        // The first subscribed link with pending chunks is served, in the HashMap's iteration
        // order.
        val link = incoming.values.firstOrNull { it.subscribed && it.queue.next != null } ?: return
        val chunk = link.queue.next ?: return
        val ok = try {
            if (Build.VERSION.SDK_INT >= 33) {
                gattServer.notifyCharacteristicChanged(link.device, characteristic, false, chunk) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                characteristic.setValue(chunk)
                @Suppress("DEPRECATION")
                gattServer.notifyCharacteristicChanged(link.device, characteristic, false)
            }
        } catch (error: Exception) { false }
        // The chunk is popped only once accepted; a rejected notification is retried after 40 ms
        // with the same chunk.
        if (ok) { notifying = true; link.queue.pop() }
        else handler.postDelayed({ pumpNotifications() }, 40)
    }

    // --- Identity parsing + published state ---

    private fun parseIdentity(data: ByteArray?): Pair<String, String>? {
        // Returns (token, name) from the text written by identityData, or null when the data is
        // absent or longer than one attribute.
        if (data == null || data.size > MAX_ATTRIBUTE_LENGTH) return null
        val text = String(data, Charsets.UTF_8)
        val newline = text.indexOf('\n')
        // The token must be 1 to 64 characters before the first newline; no newline gives -1 and
        // an empty token gives 0, both rejected.
        if (newline <= 0 || newline > 64) return null
        val peerToken = text.substring(0, newline)
        // "abc\n  Anna " gives ("abc", "Anna"); "abc\n" gives ("abc", "Anonyme").
        val name = text.substring(newline + 1).trim().ifEmpty { "Anonyme" }.take(Wire.MAX_NAME)
        return peerToken to name
    }

    /**
     * Reports one entry per peer token, merged over both link maps, as a Peers event sorted by
     * name.
     */
    private fun publish() {
        val byToken = HashMap<String, Pair<String, PeerState>>() // token → (name, bestState)
        fun merge(peer: String?, name: String?, state: PeerState) {
            if (peer == null || name == null) return
            val existing = byToken[peer]
            // When a peer has both a connecting and a connected link, the state with the larger
            // ordinal is kept, with its link's name.
            if (existing == null || existing.second.ordinal < state.ordinal) byToken[peer] = name to state
        }
        for (link in outgoing.values) merge(link.peerToken, link.peerName, if (link.ready) PeerState.CONNECTED else PeerState.CONNECTING)
        for (link in incoming.values) merge(link.peerToken, link.peerName, if (link.subscribed) PeerState.CONNECTED else PeerState.CONNECTING)
        // Links without a known token or name are not listed; the signal value is the smoothed
        // RSSI, or null if none was recorded.
        val peers = byToken.map { (peerToken, value) ->
            PeerInfo(peerToken, value.first, value.second, rssiByToken[peerToken])
        }.sortedBy { it.name }
        onEvent(MeshEvent.Peers(peers))
    }

    /**
     * Reschedules itself after each tick and stops rescheduling once running is false.
     */
    private val tickRunnable = object : Runnable {
        override fun run() {
            if (!running) return
            tick()
            handler.postDelayed(this, TICK_MS)
        }
    }

    companion object {
        private const val TICK_MS = 3000L
        private const val NAME_PREFIX = "SC"
        /**
         * Largest attribute value in BLE; it bounds identity size, fragment offsets and the
         * prepared-write list.
         */
        private const val MAX_ATTRIBUTE_LENGTH = 512
        val SERVICE: UUID = UUID.fromString("6E2A1F30-5C1B-4B8E-9C3A-5ECC0C4A7001")
        val IDENTITY: UUID = UUID.fromString("6E2A1F30-5C1B-4B8E-9C3A-5ECC0C4A7002")
        val MESSAGE: UUID = UUID.fromString("6E2A1F30-5C1B-4B8E-9C3A-5ECC0C4A7003")
        /**
         * The standard Client Characteristic Configuration descriptor UUID that clients write to
         * turn notifications on.
         */
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
