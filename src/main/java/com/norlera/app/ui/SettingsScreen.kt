/*
 * Draws the settings page as one scrolling column of titled cards, most followed by a small muted
 * note, with a back button that calls onBack. The language, appearance and photo bodies come from
 * SettingsSections. The country card keeps a saveable flag that opens an inline list and writes
 * the pick to AppSettings.region. The contact rows open their links with ACTION_VIEW. Section and
 * Note frame each card, ChoiceRow draws each clickable row, and ToggleRow pairs a label with a
 * switch.
 */
package com.norlera.app.ui

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Coffee
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norlera.app.AppLanguage
import com.norlera.app.AppSettings
import com.norlera.app.EmergencyDirectory
import com.norlera.app.tr

@Composable
fun SettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Country names in the header row and in the list are both rendered in this locale.
    val locale = AppLanguage.displayLocale(context)
    // rememberSaveable keeps the list open or closed across activity recreation, such as rotation.
    var choosingCountry by rememberSaveable { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, tr("Fermer")) }
            Text(tr("Réglages"), fontSize = 26.sp, fontWeight = FontWeight.Bold)
        }
        // ACTION_APP_LOCALE_SETTINGS, which LanguageSection opens, exists only from API 33, so
        // older systems get no language card.
        if (Build.VERSION.SDK_INT >= 33) Section(tr("Langue"), SettingsSections.language)
        Section(tr("Apparence"), SettingsSections.appearance)
        Note(tr("Le mode automatique suit les réglages de votre téléphone."))
        Section(tr("Photo"), SettingsSections.photo)
        // The whole French sentence is the tr key, so the note switches with
        // AppSettings.compressImages and each branch needs its own translation.
        Note(tr(if (AppSettings.compressImages) "Activé : photos réduites (~60 Ko), envoyées en quelques secondes en Bluetooth et relayées sur 3 téléphones au plus."
            else "Désactivé : photos en qualité normale (jusqu'à ~500 Ko), plus lentes en Bluetooth (jusqu'à 30 s), relayées jusqu'à 100 téléphones comme les messages."))
        Section(tr("Pays")) {
            val current = EmergencyDirectory.regionName(AppSettings.region, locale)
            // With region "auto" the row reads "Automatique (name)" when regionName resolves a
            // country, and plain "Automatique" when it returns null. A fixed region shows its
            // name, or the raw code if regionName has none. Tapping the row flips choosingCountry.
            ChoiceRow(Icons.Filled.Public, if (AppSettings.region == "auto") tr("Automatique") + (current?.let { " ($it)" } ?: "")
                else current ?: AppSettings.region, choosingCountry) { choosingCountry = !choosingCountry }
            if (choosingCountry) {
                (listOf("auto") + EmergencyDirectory.sortedRegions(locale)).forEach { code ->
                    HorizontalDivider()
                    // Each listed code is named through java.util.Locale in the display locale.
                    // Tapping writes the code to AppSettings.region and closes the list, and the
                    // row matching the current region shows the check mark.
                    ChoiceRow(Icons.Filled.Public, if (code == "auto") tr("Automatique") else java.util.Locale("", code).getDisplayCountry(locale),
                        AppSettings.region == code) { AppSettings.region = code; choosingCountry = false }
                }
            }
        }
        Note(tr("Les numéros de l'accueil, des guides et du SOS s'adaptent au pays choisi. Le 112 fonctionne dans toute l'Europe."))
        // Only the Ko-fi label goes through tr; the Telegram and WhatsApp names stay as written.
        // Rows after the first get a divider above them.
        Section(tr("Me contacter")) {
            listOf(
                Triple(Icons.Filled.Coffee, tr("Offrir un café sur Ko-fi"), ContactLinks.KOFI),
                Triple(Icons.Filled.Send, "Telegram", ContactLinks.TELEGRAM),
                Triple(Icons.Filled.Chat, "WhatsApp", ContactLinks.WHATSAPP),
            ).forEachIndexed { idx, (icon, label, link) ->
                if (idx > 0) HorizontalDivider()
                ChoiceRow(icon, label, false) {
                    // FLAG_ACTIVITY_NEW_TASK lets the view intent start even when the context from
                    // LocalContext is not an Activity.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
        }
        Note(tr("Merci pour votre soutien ❤️"))
        Section(tr("À propos")) {
            Column(Modifier.padding(14.dp)) {
                Text("NorleRa", fontWeight = FontWeight.Bold)
                Text(tr("Gestes qui sauvent"))
                Text(tr("Aucune connexion internet nécessaire"))
            }
        }
    }
}

/** Langue: the system's per-app language settings, where the system has them (API 33+). */
@Composable
internal fun LanguageSection() {
    val context = LocalContext.current
    ChoiceRow(Icons.Filled.Language, tr("Ouvrir les réglages de langue"), false) {
        // The package URI selects this app's own entry on the system's per-app language page.
        context.startActivity(
            Intent(Settings.ACTION_APP_LOCALE_SETTINGS, Uri.fromParts("package", context.packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/**
 * The title and the card are emitted straight into the caller's column with no wrapper, so both
 * get its 12 dp spacing.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Text(title, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary)
    Card(Modifier.fillMaxWidth()) { content() }
}

@Composable
private fun Note(text: String) {
    Text(text, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * The whole padded row is the click target. The leading icon has no content description, so the
 * label text is what tests and accessibility services find. The trailing check appears only when
 * selected is true.
 */
@Composable
internal fun ChoiceRow(icon: ImageVector, label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(12.dp))
        Text(label, Modifier.weight(1f))
        if (selected) Icon(Icons.Filled.Check, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
    }
}

/**
 * The label takes the spare width and pushes the switch to the end; only the switch reacts to
 * taps, not the row.
 */
@Composable
internal fun ToggleRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
