/*
 * Renders the settings tab from the engine's settings snapshot and turns every edit into a
 * SettingsUi transform passed to onUpdateSettings. The screen keeps no settings of its own beyond
 * text still being typed. Its local state is the two number fields, the update-check result, the
 * status line under the Doze button and a locale list read once from the native side. The updater
 * card gets the same result holder, coroutine scope, context, silent-update callback and status
 * holder, so whatever it writes shows through this screen's state. runUpdateCheck and
 * UpToDateCardContent support that card: the first moves the result from Checking to the checker's
 * answer, the second renders the up-to-date case.
 */
package com.talsatia.downloadmanager.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talsatia.downloadmanager.BuildConfig
import com.talsatia.downloadmanager.core.LocaleUi
import com.talsatia.downloadmanager.core.MdmNative
import com.talsatia.downloadmanager.core.MdmUiState
import com.talsatia.downloadmanager.core.SettingsUi
import com.talsatia.downloadmanager.ui.theme.MdmThemeStyle
import com.talsatia.downloadmanager.updater.UpdateChannel
import com.talsatia.downloadmanager.updater.UpdateChannelManager
import com.talsatia.downloadmanager.updater.UpdateCheckResult
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Settings & Updater tab. Every change goes through onUpdateSettings, which sends it to the
 * engine; the Shizuku actions show the message their callback returns.
 */
@Composable
fun SettingsAndUpdaterScreen(
    state: MdmUiState,
    onUpdateSettings: ((SettingsUi) -> SettingsUi) -> Unit,
    onWhitelistDoze: () -> String,
    onSilentSelfUpdate: () -> String,
    onOpenCredits: () -> Unit,
    modifier: Modifier = Modifier
) {
    val ui = state.settings
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so an update check started from the updater card keeps its result while new
    // settings snapshots redraw the screen.
    val updateResult = remember { mutableStateOf<UpdateCheckResult>(UpdateCheckResult.Idle) }
    // Blank means no message is shown; the Doze button writes the text its callback returns, and
    // the same holder goes to the updater card.
    val shizukuStatusMessage = remember { mutableStateOf("") }
    // Read once for the life of this composition; a null reply or JSON that does not decode as a
    // list of LocaleUi gives an empty list, which leaves the language row with no chips.
    val locales = remember {
        MdmNative.safeGetLocalesJson()?.let { raw ->
            runCatching { Json.decodeFromString(ListSerializer(LocaleUi.serializer()), raw) }.getOrNull()
        }.orEmpty()
    }
    // Keyed on the engine value, so typed text survives recomposition while that value is
    // unchanged; when a snapshot brings a new value, the field resets to it and unapplied edits
    // are lost.
    var maxConnectionsText by remember(ui.maxConnections) { mutableStateOf(ui.maxConnections.toString()) }
    var speedLimitText by remember(ui.speedLimitKbps) { mutableStateOf(ui.speedLimitKbps.toString()) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Engine", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                // Only digits are kept, so pasting "12a3" leaves "123"; an empty field is allowed
                // and is handled when Apply is pressed.
                OutlinedTextField(
                    value = maxConnectionsText,
                    onValueChange = { maxConnectionsText = it.filter(Char::isDigit) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Max connections (1-128)") },
                    singleLine = true
                )
                OutlinedTextField(
                    value = speedLimitText,
                    onValueChange = { speedLimitText = it.filter(Char::isDigit) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Speed limit (KB/s, 0 = unlimited)") },
                    singleLine = true
                )
                Button(
                    onClick = {
                        onUpdateSettings {
                            // Text that does not parse falls back to the current value: "" or
                            // "99999999999" fails toIntOrNull and keeps it.maxConnections, while
                            // "64" replaces it. The speed field works the same way with Long,
                            // where 0 means unlimited according to its label.
                            it.copy(
                                maxConnections = maxConnectionsText.toIntOrNull() ?: it.maxConnections,
                                speedLimitKbps = speedLimitText.toLongOrNull() ?: it.speedLimitKbps
                            )
                        }
                    }
                ) { Text("Apply") }
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Shizuku mode", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    // The checked state comes from ui, not from local state, so the toggle shows
                    // whatever onUpdateSettings makes of the change.
                    Switch(
                        checked = ui.shizukuEnabled,
                        onCheckedChange = { enabled -> onUpdateSettings { it.copy(shizukuEnabled = enabled) } }
                    )
                }
                // The callback runs on the click, and its returned text replaces any earlier
                // message.
                OutlinedButton(onClick = { shizukuStatusMessage.value = onWhitelistDoze() }) {
                    Text("Whitelist from Doze")
                }
                if (shizukuStatusMessage.value.isNotBlank()) {
                    Text(shizukuStatusMessage.value, style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Theme", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                // Each theme style gets one chip, selected when its id equals ui.themeId; a stored
                // id that matches no style leaves no chip selected.
                MdmThemeStyle.entries.forEach { style ->
                    FilterChip(
                        selected = ui.themeId == style.id,
                        onClick = { onUpdateSettings { it.copy(themeId = style.id) } },
                        label = { Text(style.title) }
                    )
                }
                Text("Language", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Languages use the same selection rule, matched on locale code.
                    locales.forEach { locale ->
                        FilterChip(
                            selected = ui.localeCode == locale.code,
                            onClick = { onUpdateSettings { it.copy(localeCode = locale.code) } },
                            label = { Text("${locale.flag} ${locale.nativeName}") }
                        )
                    }
                }
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            // UpdaterSectionContent is rebuilt on each recomposition from the shared holders, and
            // its Content runs inside the card's scope.
            with(
                UpdaterSectionContent(
                    ui, onUpdateSettings, updateResult, scope, context, onSilentSelfUpdate, shizukuStatusMessage
                )
            ) { Content() }
        }

        TextButton(onClick = onOpenCredits) { Text("Credits & About") }
    }
}

/** Runs an update check on the channel chosen in the settings and publishes each step. */
internal suspend fun runUpdateCheck(ui: SettingsUi, updateResult: MutableState<UpdateCheckResult>) {
    updateResult.value = UpdateCheckResult.Checking
    // Any channel string that contains "nightly", in any letter case, picks NIGHTLY_BUGFIX; every
    // other value, such as "Stable", picks STABLE.
    val channel = if (ui.updateChannel.contains("Nightly", ignoreCase = true)) UpdateChannel.NIGHTLY_BUGFIX else UpdateChannel.STABLE
    // The checker compares against the app's own version name, and its answer replaces Checking.
    updateResult.value = UpdateChannelManager.checkForUpdates(BuildConfig.VERSION_NAME, channel)
}

@Composable
internal fun UpToDateCardContent(res: UpdateCheckResult.UpToDate, ui: SettingsUi) {
    // Finds the channel whose id equals the stored value and uses its display name, or the raw
    // stored string when no channel matches.
    val channel = UpdateChannel.entries.firstOrNull { it.id == ui.updateChannel }?.displayName ?: ui.updateChannel
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("You're up to date (v${res.currentVersion})", fontWeight = FontWeight.Bold)
        Text("Checked at ${res.checkedAt} • $channel", style = MaterialTheme.typography.bodySmall)
    }
}
