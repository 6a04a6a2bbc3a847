/*
 * Drives the local chat end to end through the Compose UI while Robolectric's Bluetooth shadows
 * play both ends of each link. As a remote central, a helper writes straight into the mesh's GATT
 * server callback. As a remote peripheral, a helper is reported to the scanner and its GATT
 * callback is wrapped, so every frame the mesh writes to it is decoded. Before each test the
 * adapter is turned on, the user is named Alice and the chat is enabled until the mesh's server
 * exists; afterwards the chat service is stopped. waitFor pumps the mesh thread and the UI
 * together until a condition holds.
 */
package com.norlera.app.chat

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.HandlerThread
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.norlera.app.AppSettings
import com.norlera.app.MainActivity
import com.norlera.app.NorleRaApp
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The local chat through MainActivity (job 9). Robolectric's Bluetooth shadows stand in for the
 * radio and a nearby phone: the test drives the mesh's GATT server callback as a remote central
 * would, and the client side through the scanner and ShadowBluetoothGatt.
 */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * Launches MainActivity before each test; turnOn then navigates its UI.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<NorleRaApp>()
    /**
     * The `!!` fails at construction if no BluetoothManager is available.
     */
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter

    @Before
    fun turnOn() {
        // Bluetooth is on for every test; bluetoothOffShowsTheNotice switches it back off.
        shadowOf(adapter).setEnabled(true)
        // Scan, connect and advertise are granted up front; location is granted only in the SOS
        // test.
        shadowOf(app as Application).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
        )
        // Skips onboarding and fixes our token to "m". That token is the origin expected in sent
        // packets and our side of the tie-break test.
        compose.runOnUiThread { AppSettings.onboardingDone = true; AppSettings.chatToken = "m" }
        compose.onNodeWithText("Chat").performClick()
        // Alice becomes the sender name checked in typedTextIsSentFramedToTheConnectedPeer.
        compose.onNodeWithText("Votre prénom visible par les autres").performTextInput("Alice")
        compose.onNodeWithText("Activer le chat local").performClick()
        // The server opens asynchronously, and every helper below needs server() to be non-null,
        // so setup waits for it.
        waitFor { server() != null }
    }

    @After
    fun turnOff() = compose.runOnUiThread { app.chatService.stop() }

    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.field(name: String): T? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T?

    private fun mesh(): BleMesh = app.chatService.field("mesh")!!
    /**
     * This nullable form is for polling: it returns null while the mesh or its server does not
     * exist yet.
     */
    private fun server(): BluetoothGattServer? = app.chatService.field<BleMesh>("mesh")?.field("server")

    /** Runs what the mesh thread and the main thread have queued, until [done] or about 5 s. */
    private fun waitFor(done: () -> Boolean) {
        // The mesh's handler thread is found by its name. The list is taken once, so a thread
        // started during the wait is not pumped.
        val ble = Thread.getAllStackTraces().keys.filterIsInstance<HandlerThread>().filter { it.name == "norlera-ble" }
        // 500 rounds with a 10 ms sleep each give the budget of about 5 s.
        repeat(500) {
            // runCatching keeps an exception from idling one looper from ending the whole wait.
            ble.forEach { runCatching { shadowOf(it.looper).idle() } }
            compose.waitForIdle()
            // The condition is checked after pumping, so waitFor { true } performs a single pump
            // of both sides.
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("not reached")
    }

    private fun device(address: String): BluetoothDevice = adapter.getRemoteDevice(address)

    /** A remote central that writes its identity, then subscribes. */
    private fun central(address: String, identity: String, subscribe: Boolean = true): BluetoothDevice {
        val service = server()!!.getService(BleMesh.SERVICE)
        val callback = shadowOf(server()).gattServerCallback
        val remote = device(address)
        // The identity payload has the form "token\nname". The arguments after the characteristic
        // are preparedWrite false, responseNeeded true and offset 0: a plain write with a
        // response.
        callback.onCharacteristicWriteRequest(remote, 1, service.getCharacteristic(BleMesh.IDENTITY), false, true, 0, identity.toByteArray())
        // Writing ENABLE_NOTIFICATION_VALUE to the message CCCD is the subscription. With
        // subscribe false, the central is known but not notified.
        if (subscribe) callback.onDescriptorWriteRequest(remote, 2, service.getCharacteristic(BleMesh.MESSAGE).getDescriptor(BleMesh.CCCD),
            false, true, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
        return remote
    }

    private fun write(remote: BluetoothDevice, packet: WirePacket) {
        val message = server()!!.getService(BleMesh.SERVICE).getCharacteristic(BleMesh.MESSAGE)
        // Cuts the frame into 20-byte writes, the floor that chunks clamps to, so the server has
        // to reassemble across several requests. responseNeeded is false for these writes.
        FrameBuffer.chunks(FrameBuffer.frame(packet.toBytes()), 20).forEach {
            shadowOf(server()).gattServerCallback.onCharacteristicWriteRequest(remote, 3, message, false, false, 0, it)
        }
    }

    /** Stands between the mesh and a linked peripheral, and decodes every frame the mesh writes to it. */
    private class Peripheral(private val mesh: BluetoothGattCallback) : BluetoothGattCallback() {
        /**
         * A frame may span several characteristic writes, so reassembly state is kept across
         * calls.
         */
        private val buffer = FrameBuffer()
        /**
         * A thread-safe list, because the test thread polls it while the callbacks add to it.
         */
        val packets = CopyOnWriteArrayList<WirePacket>()
        /**
         * All other callbacks pass straight through to the mesh's own callback, so the mesh sees
         * an ordinary link.
         */
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) = mesh.onConnectionStateChange(g, status, state)
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = mesh.onMtuChanged(g, mtu, status)
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = mesh.onServicesDiscovered(g, status)
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
            mesh.onCharacteristicRead(g, c, value, status)
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = mesh.onDescriptorWrite(g, d, status)
        @Suppress("DEPRECATION")
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            // Reads the written bytes through the deprecated value field. Frames that
            // WirePacket.fromBytes rejects are dropped, not counted.
            if (c.uuid == BleMesh.MESSAGE) buffer.append(c.value).mapNotNullTo(packets) { WirePacket.fromBytes(it) }
            // The call is forwarded after decoding, so the mesh only learns that the write
            // finished once the packet is recorded.
            mesh.onCharacteristicWrite(g, c, status)
        }
    }

    /**
     * A nearby peripheral advertising "SC" + [token], linked through the client side of the mesh.
     * With [refuseSubscribe], its CCCD belongs to no service, so the shadow refuses every write to it.
     */
    private fun peripheral(address: String, token: String, name: String, refuseSubscribe: Boolean = false): Peripheral {
        val remote = device(address)
        // Builds one advertising element. The length byte 3 + token length covers the type byte,
        // "S", "C" and the token, so for "z2" it is 5. Type 0x09 is the complete local name.
        val record = ScanRecord.parseFromBytes(byteArrayOf((3 + token.length).toByte(), 0x09, 'S'.code.toByte(), 'C'.code.toByte()) + token.toByteArray())
        // Every registered scan callback receives the result. The mesh's reaction is a connection,
        // which appears as a GATT on the shadow device.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(1, ScanResult(remote, record, -60, 0)) }
        waitFor { shadowOf(remote).bluetoothGatts.isNotEmpty() }
        // single() also asserts that exactly one connection was opened to this device.
        val gatt = shadowOf(remote).bluetoothGatts.single()
        val service = BluetoothGattService(BleMesh.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val identity = BluetoothGattCharacteristic(BleMesh.IDENTITY,
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ)
        @Suppress("DEPRECATION")
        identity.setValue("$token\n$name".toByteArray())
        val message = BluetoothGattCharacteristic(BleMesh.MESSAGE,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE)
        val cccd = BluetoothGattDescriptor(BleMesh.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE)
        // The CCCD is parented to a throwaway characteristic yet listed on message. The mesh finds
        // it there, but the descriptor's own characteristic belongs to no service.
        if (refuseSubscribe) BluetoothGattCharacteristic(BleMesh.MESSAGE, 0, 0).addDescriptor(cccd).also { message.descriptors.add(cccd) }
        else message.addDescriptor(cccd)
        service.addCharacteristic(identity)
        service.addCharacteristic(message)
        // The service and the notification permission are set before the connection event below,
        // which starts the mesh's side of the link.
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).allowCharacteristicNotification(message)
        val peripheral = Peripheral(shadowOf(gatt).gattCallback)
        // The wrapper replaces the shadow's callback but keeps the mesh's original one inside, so
        // frames are captured and the mesh still receives every event.
        shadowOf(gatt).setGattCallback(peripheral)
        // The connection is reported by hand, through the wrapper.
        peripheral.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        // A refused subscription leaves the peer at "connexion en cours", so the text waited for
        // depends on refuseSubscribe.
        waitFor { shows("$name, " + if (refuseSubscribe) "connexion en cours" else "connecté") }
        return peripheral
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun turningOnOpensTheServerAndScans() {
        assertTrue(server()!!.getService(BleMesh.SERVICE) != null)
        // Exactly one scan runs once the chat is on.
        assertEquals(1, shadowOf(adapter.bluetoothLeScanner).activeScans.size)
        compose.onNodeWithText("En attente de voisins").assertExists()
    }

    @Test
    fun peerJoinsWritesIsDeduplicatedAndRelayed() {
        // Bob joins as a central; he should show both in the peer list and as a join notice.
        val bob = central("00:11:22:33:44:01", "z1\nBob")
        waitFor { shows("Bob, connecté") }
        compose.onNodeWithText("Bob a rejoint la discussion").assertExists()
        val carol = peripheral("00:11:22:33:44:02", "z2", "Carol")

        // Bob sends with ttl 3 and hops 0. Each relay trades one unit of ttl for one hop, so Carol
        // should get ttl 2 and hops 1.
        val packet = WirePacket("ID-1", MessageKind.TEXT, "Bob", "Bonjour", origin = "z1", ttl = 3, hops = 0)
        write(bob, packet)
        waitFor { carol.packets.isNotEmpty() }
        compose.onNodeWithText("Bonjour").assertExists()
        // single() also checks that Carol has received exactly one packet so far.
        val relayed = carol.packets.single()
        assertEquals(listOf("ID-1", "Bonjour", 2, 1), listOf(relayed.id, relayed.text, relayed.ttl, relayed.hops))

        // The same id again must be treated as a duplicate and not shown a second time.
        write(bob, packet)
        // Nothing new is awaited, so this is one pump of both threads before counting.
        waitFor { true }
        compose.onAllNodesWithText("Bonjour").assertCountEquals(1)
    }

    @Test
    fun typedTextIsSentFramedToTheConnectedPeer() {
        val carol = peripheral("00:11:22:33:44:02", "z2", "Carol")
        compose.onNodeWithText("Message").performScrollTo().performTextInput("On arrive")
        compose.onNodeWithText("Envoyer").performClick()
        waitFor { carol.packets.isNotEmpty() }
        val sent = carol.packets.single()
        // The sender is the name typed in turnOn and the origin is our token "m". A fresh message
        // starts at the maximum ttl with no hops.
        assertEquals(listOf(MessageKind.TEXT, "Alice", "m", Wire.MAX_HOPS, 0), listOf(sent.kind, sent.sender, sent.origin, sent.ttl, sent.hops))
        compose.onNodeWithText("On arrive").assertExists()
    }

    @Test
    fun refusedWritesStopOnceTheLinkIsDropped() {
        // Dan's subscription is refused, so he stays connecting; Carol links normally.
        peripheral("00:11:22:33:44:08", "z8", "Dan", refuseSubscribe = true)
        peripheral("00:11:22:33:44:02", "z2", "Carol")
        val gatts = listOf("00:11:22:33:44:08", "00:11:22:33:44:02").map { shadowOf(device(it)).bluetoothGatts.single() }
        val cccd = gatts[0].getService(BleMesh.SERVICE).getCharacteristic(BleMesh.MESSAGE).getDescriptor(BleMesh.CCCD)
        val message = gatts[1].getService(BleMesh.SERVICE).getCharacteristic(BleMesh.MESSAGE)
        // Every write to Carol now reports busy, so a retry is pending for her as well as for
        // Dan's subscription.
        shadowOf(gatts[1]).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY)
        compose.onNodeWithText("Message").performScrollTo().performTextInput("On arrive")
        compose.onNodeWithText("Envoyer").performClick()
        @Suppress("DEPRECATION")
        waitFor { message.value?.isNotEmpty() == true }
        // Both links drop through the shadows' current callbacks, which are the Peripheral
        // wrappers forwarding to the mesh.
        gatts.forEach { shadowOf(it).gattCallback.onConnectionStateChange(it, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED) }
        // The peers leave the list once the mesh has handled the disconnections.
        waitFor { !shows("Dan,") && !shows("Carol,") }
        @Suppress("DEPRECATION")
        run { cccd.setValue(ByteArray(0)); message.setValue(ByteArray(0)) }
        // Both retries are due within this time; neither may reach the closed links any more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        waitFor { true }
        @Suppress("DEPRECATION")
        assertEquals(listOf(0, 0), listOf(cccd.value.size, message.value.size))
    }

    @Test
    fun bluetoothOffShowsTheNotice() {
        shadowOf(adapter).setEnabled(false)
        // The adapter is switched off and the state broadcast is sent by hand.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        waitFor { shows("Le Bluetooth est désactivé") }
    }

    @Test
    fun identityWritesAreParsed() {
        // Three malformed identities follow: an empty token, a blank name and a 50-character name.
        central("00:11:22:33:44:03", "\nSansJeton")
        central("00:11:22:33:44:04", "z4\n   ")
        central("00:11:22:33:44:05", "z5\n" + "N".repeat(50))
        waitFor { shows("Anonyme, connecté") }
        // The blank name shows as "Anonyme". The long name is cut to exactly 40 characters, and
        // the tokenless identity is not shown at all.
        assertTrue(shows("N".repeat(40) + ", connecté") && !shows("N".repeat(41)))
        assertTrue(!shows("SansJeton"))
    }

    @Test
    fun tieBreakLetsTheSmallerTokenConnectFirst() {
        val greater = device("00:11:22:33:44:06")
        val smaller = device("00:11:22:33:44:07")
        // Advertises a one-character token; length 4 covers the type, "S", "C" and that character.
        fun seen(remote: BluetoothDevice, token: String) = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach {
            it.onScanResult(1, ScanResult(remote, ScanRecord.parseFromBytes(byteArrayOf(4, 0x09, 'S'.code.toByte(), 'C'.code.toByte(), token[0].code.toByte())), -60, 0))
        }
        // Both devices are seen, the greater one first.
        seen(greater, "z")
        seen(smaller, "a")
        // Waiting for the greater device's connection shows that both scan results have been
        // handled before the smaller one is checked.
        waitFor { shadowOf(greater).bluetoothGatts.isNotEmpty() }
        // Our token "m" is the greater one towards "a": the mesh holds off for 8 s.
        assertTrue(shadowOf(smaller).bluetoothGatts.isEmpty())
    }

    /** A JPEG of random pixels, so that it doesn't shrink much. */
    private fun noise(width: Int, height: Int): ByteArray {
        // A fixed seed gives the same image, and so the same part count, on every run.
        val random = Random(1)
        // Alpha is forced to 0xFF so every pixel is opaque.
        val bitmap = Bitmap.createBitmap(IntArray(width * height) { random.nextInt() or (0xFF shl 24) }, width, height, Bitmap.Config.ARGB_8888)
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pickedPhotoIsPreparedAndSentInParts() {
        // With compression off, the app's bytes match prepare(raw, false) below and span more than
        // one part.
        compose.runOnUiThread { AppSettings.compressImages = false }
        val carol = peripheral("00:11:22:33:44:02", "z2", "Carol")
        val raw = noise(400, 300)
        val file = File(app.cacheDir, "picked.jpg").apply { writeBytes(raw) }
        compose.onNodeWithText("Choisir une photo").performScrollTo().performClick()
        // The picker launched by the click is taken from the shadow, so a result can be delivered
        // as if a photo had been chosen.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        // The expected bytes come from the same preparation the app runs, so the comparison relies
        // on prepare giving the same output for the same input.
        val prepared = runBlocking { ImageProcessor.prepare(raw, false) }!!
        // This is ceiling division: 2.5 chunks' worth of bytes gives 3 parts.
        val count = (prepared.size + Wire.CHUNK_SIZE - 1) / Wire.CHUNK_SIZE
        assertTrue(count > 1)
        waitFor { carol.packets.size == count }
        val parts = carol.packets.map { it.image!! }
        // Every part is an image packet sent at full ttl.
        assertEquals(setOf(MessageKind.IMAGE to Wire.MAX_HOPS), carol.packets.map { it.kind to it.ttl }.toSet())
        // All parts share one image id, arrive in index order and, joined, give back the prepared
        // bytes.
        assertEquals(1, parts.map { it.imageId }.toSet().size)
        assertEquals((0 until count).toList(), parts.map { it.index })
        assertArrayEquals(prepared, parts.fold(ByteArray(0)) { all, p -> all + p.data })
        compose.onNodeWithContentDescription("Photo, toucher pour agrandir").assertExists()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun partsOutOfOrderAreJoinedAndAMissingPartFails() {
        val bob = central("00:11:22:33:44:01", "z1\nBob")
        waitFor { shows("Bob, connecté") }
        val photo = noise(120, 90)
        // third is raised by one so that three parts cover the whole photo, and minOf clamps the
        // ranges. For example, 100 bytes give third 34 and the ranges 0–34, 34–68 and 68–100.
        val third = photo.size / 3 + 1
        // Each part gets its own packet id from Wire.newId, while the image id groups the parts.
        fun part(id: String, index: Int, count: Int) = WirePacket(Wire.newId(), MessageKind.IMAGE, "Bob", "", origin = "z1", ttl = 0, hops = 0,
            image = ImagePart(id, index, count, photo.copyOfRange(minOf(index * third, photo.size), minOf((index + 1) * third, photo.size))))
        // Parts arrive in the order 2, 0, 1; the placeholder must appear once any part is in.
        write(bob, part("A", 2, 3))
        write(bob, part("A", 0, 3))
        waitFor { shows("Réception de la photo…") }
        write(bob, part("A", 1, 3))
        waitFor { compose.onAllNodesWithContentDescription("Photo, toucher pour agrandir").fetchSemanticsNodes().isNotEmpty() }
        // The three parts join into a single message equal to the original photo.
        assertArrayEquals(photo, app.chatService.messages.single().image)

        // Image B sends only one of its two parts. Advancing the main clock by IMAGE_TIMEOUT_MS
        // must turn the placeholder into a failure notice.
        write(bob, part("B", 0, 2))
        waitFor { shows("Réception de la photo…") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ChatService.IMAGE_TIMEOUT_MS))
        waitFor { shows("Image non disponible") }
    }

    @Test
    fun sosCarriesTheLastKnownPosition() {
        // The permission, an enabled GPS provider and a last known fix let the SOS use a position
        // without waiting for a new fix.
        shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 45.76; longitude = 4.84 })
        val carol = peripheral("00:11:22:33:44:02", "z2", "Carol")
        compose.onNodeWithText("Envoyer une alerte SOS").performScrollTo().performClick()
        compose.onNodeWithText("Votre position approximative", substring = true).assertExists()
        compose.onNodeWithText("Envoyer l'alerte SOS").performClick()
        waitFor { carol.packets.isNotEmpty() }
        val sos = carol.packets.single()
        // Equality with 45.76, 4.84 shows that the last known fix is sent unchanged.
        assertEquals(listOf(MessageKind.SOS, "J'ai besoin d'aide !", SharedCoordinate(45.76, 4.84)), listOf(sos.kind, sos.text, sos.location))
    }

    @Test
    fun receivedSosShowsTheAlertAndOpensTheMap() {
        val bob = central("00:11:22:33:44:01", "z1\nBob")
        waitFor { shows("Bob, connecté") }
        write(bob, WirePacket("SOS-1", MessageKind.SOS, "Bob", "Chute", location = SharedCoordinate(48.8566, 2.3522), origin = "z1", ttl = 0, hops = 0))
        waitFor { shows("ALERTE SOS") }
        compose.onNodeWithText("Chute").assertExists()
        // The button should fire an ACTION_VIEW intent whose geo: URI starts with the received
        // latitude and longitude.
        compose.onNodeWithText("Ouvrir dans Plans").performScrollTo().performClick()
        val map = shadowOf(app as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, map.action)
        // startsWith allows anything after the coordinates.
        assertTrue(map.dataString!!.startsWith("geo:48.8566,2.3522"))
    }
}
