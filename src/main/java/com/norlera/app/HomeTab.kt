package com.norlera.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norlera.app.ui.ExpiredBadge

@Composable
fun HomeTab(kitExpired: Int, onOpenGuide: (String) -> Unit, onOpenChat: () -> Unit, onOpenSettings: () -> Unit) {
    val context = LocalContext.current
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("Prêt à aider"), Modifier.weight(1f), fontSize = 28.sp, fontWeight = FontWeight.Bold)
            IconButton(onClick = onOpenSettings) { Icon(Icons.Filled.Settings, tr("Réglages")) }
        }
        Heading(tr("Numéros d'urgence"))
        EmergencyDirectory.items(AppSettings.region).forEach { entry ->
            Entry(entry.icon, entry.color, tr(entry.labelKey), entry.number) {
                context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + entry.number)))
            }
        }
        if (kitExpired > 0) {
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    ExpiredBadge(kitExpired, Brand.rescue)
                    Text(tr("%lld à vérifier", kitExpired), Modifier.padding(start = 12.dp), fontWeight = FontWeight.SemiBold)
                }
            }
        }
        Heading(tr("Gestes qui sauvent"))
        Guides.essentials.forEach { guide ->
            Entry(guide.icon, guide.color, tr(guide.title), tr(guide.subtitle)) { onOpenGuide(guide.id) }
        }
        Heading(tr("Chat local"))
        Entry(Icons.Filled.Forum, Brand.sky, tr("Discutez sans internet"), tr("Discutez avec les personnes à proximité, même sans internet."), onOpenChat)
    }
}

@Composable
private fun Heading(text: String) {
    Text(text, Modifier.padding(top = 8.dp), fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary)
}

/** A tappable card: a round icon in [color], a title and a second line. */
@Composable
internal fun Entry(icon: ImageVector, color: Color, title: String, detail: String, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(40.dp).background(color, CircleShape), contentAlignment = Alignment.Center) {
                Icon(icon, null, tint = Color.White)
            }
            Column(Modifier.padding(start = 12.dp)) {
                Text(title, fontWeight = FontWeight.SemiBold)
                Text(detail, fontSize = 14.sp)
            }
        }
    }
}
