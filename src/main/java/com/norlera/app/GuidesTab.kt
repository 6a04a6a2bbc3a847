package com.norlera.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norlera.app.ui.CprTimer

@Composable
fun GuidesTab(selectedId: String?, onSelect: (String?) -> Unit) {
    val guide = selectedId?.let { Guides.byId(it) }
    Column(
        // Each guide, and the list, opens at its top.
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(key(guide?.id) { rememberScrollState() }).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (guide == null) {
            Text(tr("Gestes"), fontSize = 28.sp, fontWeight = FontWeight.Bold)
            // The ** parts of the note are shown bold.
            Text(buildAnnotatedString {
                tr("En cas de danger vital, appelez d'abord le **15** ou le **112**, puis suivez la fiche.").split("**")
                    .forEachIndexed { i, part -> if (i % 2 == 1) withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(part) } else append(part) }
            })
            Guides.essentials.forEach { g ->
                Entry(g.icon, g.color, tr(g.title), tr(g.subtitle) + " · " + tr("%lld étapes · %lld min", g.steps.size, g.minutes)) { onSelect(g.id) }
            }
        } else {
            GuideDetail(guide, onBack = { onSelect(null) })
        }
    }
}

@Composable
private fun GuideDetail(guide: FirstAidGuide, onBack: () -> Unit) {
    val context = LocalContext.current
    val medical = EmergencyDirectory.profile(AppSettings.region).medical
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, tr("Guides")) }
        Text(tr(guide.title), fontSize = 26.sp, fontWeight = FontWeight.Bold)
    }
    guide.warning?.let {
        Card(colors = CardDefaults.cardColors(containerColor = guide.color.copy(alpha = 0.15f))) {
            Row(Modifier.padding(14.dp)) {
                Icon(Icons.Filled.Warning, null, tint = guide.color)
                Text(tr(it), Modifier.padding(start = 10.dp))
            }
        }
    }
    Text(tr("Étape par étape"), fontWeight = FontWeight.SemiBold)
    guide.steps.forEachIndexed { i, step ->
        Row {
            Box(Modifier.size(30.dp).background(guide.color, CircleShape), contentAlignment = Alignment.Center) {
                Text("${i + 1}", color = Color.White, fontWeight = FontWeight.Bold)
            }
            Column(Modifier.padding(start = 12.dp)) {
                Text(tr(step.title), fontWeight = FontWeight.SemiBold)
                Text(tr(step.detail))
            }
        }
    }
    if (guide.usesCprTimer) CprTimer()
    Button(
        onClick = { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$medical"))) },
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = Brand.rescue),
    ) {
        Icon(Icons.Filled.Phone, null)
        Text(tr("Appeler le %@", medical), Modifier.padding(start = 8.dp))
    }
}
