/*
 * Chooses the app's top-level screen: onboarding until AppSettings.onboardingDone is true, then
 * either the settings screen or a bottom-navigation shell with five tabs. Three rememberSaveable
 * values (tab, guideId, showSettings) hold all navigation state, and the tab bar, the home
 * shortcuts and the back handler each write those same values. The onboarding check returns before
 * BackHandler is registered, so back presses during onboarding are not handled here.
 * OnboardingScreen pages through three intro cards and calls its onFinish callback only from the
 * button on the last page.
 */
package com.norlera.app

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.WifiTethering
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norlera.app.chat.ChatService
import com.norlera.app.ui.SettingsScreen
import kotlinx.coroutines.launch

/**
 * Throws ClassCastException if the manifest's application class is not NorleRaApp, so this
 * extension only works inside this app's process.
 */
val Context.app: NorleRaApp get() = applicationContext as NorleRaApp

@Composable
fun RootScreen(kit: KitStore, chat: ChatService) {
    // Held in rememberSaveable, so the open tab survives rotation and process recreation; it
    // starts on HOME.
    var tab by rememberSaveable { mutableStateOf(AppTab.HOME) }
    // Id of the guide shown on the Guides tab, or null for none. It is not cleared when switching
    // to a chat tab, so it can still be set while another tab is showing.
    var guideId by rememberSaveable { mutableStateOf<String?>(null) }
    var showSettings by rememberSaveable { mutableStateOf(false) }

    // Returning here skips the back handler, settings and scaffold entirely. The saved tab state
    // is already created, though, and is kept until onboarding ends.
    if (!AppSettings.onboardingDone) {
        OnboardingScreen(onFinish = { AppSettings.onboardingDone = true })
        return
    }

    // Le bouton retour quitte les écrans empilés puis revient à l'accueil.
    BackHandler(enabled = showSettings || tab != AppTab.HOME) {
        // Back closes one layer per press, topmost first: settings, then the guide open on the
        // Guides tab, then any non-home tab. The enabled condition must cover the same three
        // cases (an open guide counts only off the home tab), or back would be swallowed with
        // nothing to undo.
        when {
            showSettings -> showSettings = false
            guideId != null && tab == AppTab.GUIDES -> guideId = null
            else -> tab = AppTab.HOME
        }
    }

    // Settings replace the whole scaffold rather than overlaying it. The back handler above is
    // already registered and sees showSettings, so a back press closes settings before it touches
    // tabs.
    if (showSettings) {
        SettingsScreen(onBack = { showSettings = false })
        return
    }

    // Zero content insets mean the scaffold adds no system-bar insets of its own, and the content
    // padding comes only from the bottom bar.
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        bottomBar = {
            NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                // The Home, Kit and Guides items clear guideId first. Tapping Guides therefore
                // always opens it with no guide selected; only HomeTab's onOpenGuide sets a guide
                // and the tab together.
                TabItem(tab == AppTab.HOME, Icons.Filled.Home, tr("Accueil")) {
                    guideId = null; tab = AppTab.HOME
                }
                TabItem(tab == AppTab.KIT, Icons.Filled.Inventory2, tr("Mon kit")) {
                    guideId = null; tab = AppTab.KIT
                }
                TabItem(tab == AppTab.GUIDES, Icons.Filled.MenuBook, tr("Guides")) {
                    guideId = null; tab = AppTab.GUIDES
                }
                // The chat tabs leave guideId untouched; back from a chat tab returns home.
                TabItem(tab == AppTab.LOCAL_CHAT, Icons.Filled.Forum, tr("Chat")) { tab = AppTab.LOCAL_CHAT }
                TabItem(tab == AppTab.INTERNET_CHAT, Icons.Filled.Cloud, tr("Internet")) { tab = AppTab.INTERNET_CHAT }
            }
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The lambda switches on t, the animated target, rather than on tab, so the outgoing
            // tab keeps drawing its own content until its exit transition ends.
            AnimatedContent(targetState = tab, label = "tab") { t ->
                when (t) {
                    // Counts expired kit items on each recomposition; an item at -1 days counts,
                    // while one at 0, which expires today, does not.
                    AppTab.HOME -> HomeTab(
                        kitExpired = kit.items.count { it.daysUntilExpiration < 0 },
                        onOpenGuide = { id -> guideId = id; tab = AppTab.GUIDES },
                        onOpenChat = { tab = AppTab.LOCAL_CHAT },
                        onOpenSettings = { showSettings = true }
                    )
                    AppTab.KIT -> KitTab(kit)
                    // The Guides tab reads and writes guideId directly, so selecting a guide here
                    // is what the second back step undoes.
                    AppTab.GUIDES -> GuidesTab(selectedId = guideId, onSelect = { guideId = it })
                    AppTab.LOCAL_CHAT -> LocalChatTab(chat)
                    // This tab gets its own way home; its callback sets tab the same way the back
                    // handler's last step does.
                    AppTab.INTERNET_CHAT -> InternetChatTab(onBackHome = { tab = AppTab.HOME })
                }
            }
        }
    }
}

/**
 * One bottom-bar item. A badge is drawn only when badge is above zero, so the default of 0 shows a
 * plain icon. The icons carry no content description because the text label beside them names the
 * item.
 */
@Composable
private fun androidx.compose.foundation.layout.RowScope.TabItem(
    selected: Boolean,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    label: String,
    badge: Int = 0,
    onClick: () -> Unit
) {
    NavigationBarItem(
        selected = selected,
        onClick = onClick,
        icon = {
            if (badge > 0) {
                BadgedBox(badge = { Badge { Text("$badge") } }) {
                    Icon(icon, contentDescription = null)
                }
            } else {
                Icon(icon, contentDescription = null)
            }
        },
        label = { Text(label, maxLines = 1) },
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = MaterialTheme.colorScheme.primary,
            selectedTextColor = MaterialTheme.colorScheme.primary,
            indicatorColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
        )
    )
}

@Composable
fun OnboardingScreen(onFinish: () -> Unit) {
    // Each page is an icon, a title and a body. The French source strings are stored untranslated
    // and only passed through tr when drawn.
    val pages = listOf(
        Triple(
            Icons.Filled.MedicalServices,
            "Toujours prêt",
            "Les gestes qui sauvent, expliqués pas à pas, même hors ligne."
        ),
        Triple(
            Icons.Filled.Inventory2,
            "Un kit à jour",
            "Suivez votre trousse et soyez alerté avant les dates de péremption."
        ),
        Triple(
            Icons.Filled.WifiTethering,
            "Chat sans réseau",
            "NorleRa relie directement les téléphones proches par Bluetooth, même sans réseau. Compatible avec les iPhone."
        )
    )
    // The page count is read from the list through a lambda, so adding a card here also adds a
    // page and a dot.
    val pager = rememberPagerState(pageCount = { pages.size })
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    Box(Modifier.fillMaxSize().background(Brand.hero).safeDrawingPadding()) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The weight lets the pager take all height left over after the dots, the button and
            // the spacers below it.
            HorizontalPager(state = pager, modifier = Modifier.weight(1f)) { i ->
                val (icon, title, text) = pages[i]
                Column(
                    Modifier.fillMaxSize().padding(horizontal = 32.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box(
                        Modifier.size(140.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.18f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(icon, null, modifier = Modifier.size(64.dp), tint = Color.White)
                    }
                    Spacer(Modifier.height(24.dp))
                    Text(tr(title), color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(12.dp))
                    Text(tr(text), color = Color.White.copy(alpha = 0.9f), fontSize = 19.sp, textAlign = TextAlign.Center)
                }
            }

            PageDots(pages.size, pager.currentPage)
            Spacer(Modifier.height(20.dp))
            // With three pages, last is true only when currentPage is 2. Because it is recomputed
            // from currentPage, swiping onto the last page changes the button too.
            val last = pager.currentPage == pages.size - 1
            // On earlier pages the button animates to the next page in the remembered coroutine
            // scope, so the scroll outlives this click but not the screen. Only the last page
            // finishes onboarding.
            Button(
                onClick = {
                    if (last) onFinish()
                    else scope.launch { pager.animateScrollToPage(pager.currentPage + 1) }
                },
                modifier = Modifier.padding(horizontal = 24.dp).fillMaxWidth().widthIn(max = 420.dp).height(54.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.White, contentColor = Brand.rescueDeep
                )
            ) {
                // The label follows last, so it reads as a start action only where a click calls
                // onFinish.
                Text(tr(if (last) "Commencer" else "Continuer"), fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

// Pagination
@Composable
private fun PageDots(count: Int, current: Int) {
    // Draws one dot per page, with the current page fully opaque and the rest at 40% white. Any
    // current value outside 0 until count leaves every dot dim.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        repeat(count) { idx ->
            Box(
                Modifier.size(8.dp).clip(CircleShape)
                    .background(Color.White.copy(alpha = if (idx == current) 1f else 0.4f))
            )
        }
    }
}
