package com.norlera.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.norlera.app.chat.ChatMessage
import com.norlera.app.chat.ChatService
import com.norlera.app.chat.MessageKind
import com.norlera.app.chat.PeerState
import com.norlera.app.chat.SharedCoordinate
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun LocalChatTab(chat: ChatService) {
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(tr("Chat local"), fontSize = 28.sp, fontWeight = FontWeight.Bold)
        if (chat.enabled) ChatRoom(chat) else ChatIntro(chat)
        chat.notice?.let { Text(it, color = Brand.rescueDeep) }
    }
}

private fun granted(context: Context, permission: String) =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

@Composable
private fun ChatIntro(chat: ChatService) {
    val context = LocalContext.current
    var name by rememberSaveable { mutableStateOf(AppSettings.chatName) }
    val permissions = if (Build.VERSION.SDK_INT >= 31) {
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
    // Started whatever the answer: without a permission, the mesh says what is missing.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { chat.start(name) }
    Text(tr("Discutez avec les personnes à proximité, même sans internet."))
    listOf("Portée d'environ 10 à 50 mètres", "Les messages sautent de téléphone en téléphone (jusqu'à 100 relais)",
        "L'app doit rester ouverte sur chaque appareil").forEach { Text("• " + tr(it), fontSize = 14.sp) }
    OutlinedTextField(
        name, { name = it.take(com.norlera.app.chat.Wire.MAX_NAME) },
        label = { Text(tr("Votre prénom visible par les autres")) },
        placeholder = { Text(tr("Ex. Camille")) },
        singleLine = true, modifier = Modifier.fillMaxWidth(),
    )
    Button(onClick = {
        if (permissions.all { granted(context, it) }) chat.start(name) else ask.launch(permissions)
    }, modifier = Modifier.fillMaxWidth()) { Text(tr("Activer le chat local")) }
}

@Composable
private fun ChatRoom(chat: ChatService) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var draft by rememberSaveable { mutableStateOf("") }
    var enlarged by remember { mutableStateOf<ByteArray?>(null) }
    var sos by remember { mutableStateOf(false) }
    val send = { uri: Uri? ->
        if (uri != null) scope.launch {
            val raw = withContext(Dispatchers.IO) {
                runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
            }
            chat.sendImage(raw ?: ByteArray(0))
        }
    }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { send(it) }
    val photo = remember {
        File(context.cacheDir, "photos/camera.jpg").also { it.parentFile?.mkdirs() }
    }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) send(Uri.fromFile(photo))
    }

    TextButton(onClick = { chat.stop() }) { Text(tr("Me rendre invisible")) }
    if (chat.peers.isEmpty()) {
        Text(tr("En attente de voisins"), fontWeight = FontWeight.SemiBold)
        Text(tr("Recherche de personnes à proximité…"), fontSize = 14.sp)
    } else {
        chat.peers.forEach { peer ->
            val state = tr(if (peer.state == PeerState.CONNECTED) "%@, connecté" else "%@, connexion en cours", peer.name)
            Text(state + (peer.rssi?.let { " · ${it.roundToInt()} dBm" } ?: ""), fontSize = 14.sp)
        }
    }
    if (chat.messages.isEmpty()) Text(tr("Dites bonjour !"), color = MaterialTheme.colorScheme.onSurfaceVariant)
    chat.messages.forEach { MessageBubble(it) { image -> enlarged = image } }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(draft, { draft = it }, Modifier.weight(1f), label = { Text(tr("Message")) })
        Button(onClick = { chat.sendText(draft); draft = "" }, Modifier.padding(start = 8.dp), enabled = draft.isNotBlank()) {
            Text(tr("Envoyer"))
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) {
            Text(tr("Choisir une photo"))
        }
        OutlinedButton(onClick = { camera.launch(FileProvider.getUriForFile(context, "com.norlera.app.files", photo)) }) {
            Text(tr("Prendre une photo"))
        }
    }
    Button(
        onClick = { sos = true }, modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = Brand.rescue),
    ) { Text(tr("Envoyer une alerte SOS")) }

    if (sos) SosDialog(onDismiss = { sos = false }) { text, location -> chat.sendSos(text, location); sos = false }
    enlarged?.let { image ->
        Dialog(onDismissRequest = { enlarged = null }) { Picture(image, Modifier.fillMaxWidth().clickable { enlarged = null }) }
    }
}

@Composable
private fun Picture(image: ByteArray, modifier: Modifier) {
    val bitmap = remember(image) { BitmapFactory.decodeByteArray(image, 0, image.size)?.asImageBitmap() }
    if (bitmap != null) Image(bitmap, tr("Photo, toucher pour agrandir"), modifier)
    else Text(tr("Image non disponible"))
}

@Composable
private fun MessageBubble(message: ChatMessage, onEnlarge: (ByteArray) -> Unit) {
    val context = LocalContext.current
    val time = DateFormat.getTimeInstance(DateFormat.SHORT, AppLanguage.displayLocale(context)).format(Date(message.date))
    val sos = message.kind == MessageKind.SOS
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (message.isMine) Alignment.End else Alignment.Start) {
        Card(colors = if (sos) CardDefaults.cardColors(containerColor = Brand.rescue.copy(alpha = 0.18f)) else CardDefaults.cardColors()) {
            Column(Modifier.padding(10.dp)) {
                if (sos) Text(tr("ALERTE SOS"), color = Brand.rescue, fontWeight = FontWeight.Bold)
                Text(
                    (if (message.isMine) tr("Vous") else message.sender) + " · " + time +
                        (if (message.hops > 0) " " + tr("· via %lld relais", message.hops) else ""),
                    fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                val image = message.image
                when {
                    image != null -> Picture(image, Modifier.size(200.dp).clickable { onEnlarge(image) })
                    message.imageFailed -> Text(tr("Image non disponible"))
                    message.imageProgress != null -> {
                        Text(tr("Réception de la photo…"))
                        LinearProgressIndicator(progress = { message.imageProgress }, modifier = Modifier.size(160.dp, 4.dp))
                    }
                }
                if (message.text.isNotEmpty()) Text(message.text)
                message.coordinate?.let { at ->
                    Text("%.5f, %.5f".format(java.util.Locale.ROOT, at.latitude, at.longitude), fontSize = 13.sp)
                    TextButton(onClick = {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:${at.latitude},${at.longitude}?q=${at.latitude},${at.longitude}")))
                    }) { Text(tr("Ouvrir dans Plans")) }
                }
            }
        }
    }
}

/** The approximate last known position, when location is permitted. */
private fun lastLocation(context: Context): SharedCoordinate? {
    if (!granted(context, Manifest.permission.ACCESS_COARSE_LOCATION) && !granted(context, Manifest.permission.ACCESS_FINE_LOCATION)) return null
    val manager = context.getSystemService(LocationManager::class.java) ?: return null
    return runCatching { manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time } }
        .getOrNull()?.let { SharedCoordinate(it.latitude, it.longitude) }
}

@Composable
private fun SosDialog(onDismiss: () -> Unit, onSend: (String, SharedCoordinate?) -> Unit) {
    val context = LocalContext.current
    var text by remember { mutableStateOf("") }
    val location = remember { lastLocation(context) }
    val medical = EmergencyDirectory.profile(AppSettings.region).medical
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("Alerter les personnes proches")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(tr("Votre alerte sera envoyée à tous les appareils connectés. Elle ne remplace pas un appel aux secours."))
                OutlinedTextField(text, { text = it }, label = { Text(tr("Précisez (lieu, situation…)")) },
                    placeholder = { Text(tr("J'ai besoin d'aide !")) })
                if (location != null) Text(tr("Votre position approximative sera jointe à l'alerte, uniquement pour les appareils connectés."), fontSize = 13.sp)
                Text(tr("Si la situation est grave, appelez le %@.", medical), fontWeight = FontWeight.SemiBold)
            }
        },
        confirmButton = { TextButton(onClick = { onSend(text, location) }) { Text(tr("Envoyer l'alerte SOS"), color = Brand.rescue) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("Annuler")) } },
    )
}
