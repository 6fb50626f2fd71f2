/*
 * Shows one combined list of counterparts, split by a kind tab and an archive switch, and opens an
 * editor overlay for creating or changing an entry. All state lives in remembered holders: the
 * kind key, the archive switch, the loaded list, the load error, the editor target and the pending
 * toast. The list is fetched once on entry, filtered locally on every recomposition, and fetched
 * again after the editor reports a save. The Box stacks the list, then the editor, then the toast,
 * so each later child draws over the earlier ones.
 */
package it.selvitro.skipper.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkAppBar
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkEmptyState
import it.selvitro.core.design.BkGhostButton
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.skipper.data.Counterpart
import it.selvitro.skipper.data.SkipperApi
import kotlinx.coroutines.launch

/**
 * The screen that lists suppliers and external operators, with the archive filter,
 * the edit screen and the toast.
 */
@Composable
fun CounterpartsScreen(api: SkipperApi, onBack: () -> Unit) {
    StatusBarIcons(false)
    // Holds the key compared against Counterpart.kind, starting at "supplier". Switching tabs only
    // changes the local filter and never triggers a new load.
    val kind = remember { mutableStateOf("supplier") }
    val showArchived = remember { mutableStateOf(false) }
    // Null means nothing has loaded yet, which is different from an empty list: null shows the
    // spinner or the error, while an empty list shows the empty state.
    val items = remember { mutableStateOf<List<Counterpart>?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    // When non-null, the first value is the kind key captured when the editor opened and the
    // second is the counterpart, or null for a new entry. A null pair means no editor is shown.
    val editing = remember { mutableStateOf<Pair<String, Counterpart?>?>(null) }
    val toast = remember { mutableStateOf<BkToastData?>(null) }
    val scope = rememberCoroutineScope()

    // The Unit key runs this once when the screen enters composition, not on tab or archive
    // changes, because both categories are filtered out of the same list.
    LaunchedEffect(Unit) { load(api, items, loadError, toast) }

    // The insets are applied by hand: the status bar inset pads the top of the page, and the
    // navigation bar inset pads both the scroll content and the toast.
    val statusInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val navInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().background(BkColor.screen).padding(top = statusInset),
        ) {
            BkAppBar(
                title = "Fornitori e operatori esterni", onBack = onBack,
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
            )
            HorizontalDivider(thickness = 1.dp, color = BkColor.line)

            Column(
                modifier =
                    Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Category tabs
                val tabs = listOf("supplier" to "Fornitori", "operator" to "Operatori esterni")
                val current = kind.value
                ExtChoiceRow(tabs, current, onPick = { kind.value = it })
            }

            val list = items.value
            // The error is consulted only while the list is null. Once a list exists, any error
            // value is ignored and the list is drawn.
            if (list == null && loadError.value == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = BkColor.azure)
                }
            } else if (list == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    BkEmptyState(Icons.Filled.Business, "Impossibile caricare", subtitle = loadError.value)
                }
            } else {
                // With kind "operator" and the switch off, every supplier and every archived
                // operator is dropped. Turning the switch on brings the archived operators back,
                // but never suppliers.
                val visible = list.filter { it.kind == kind.value && (showArchived.value || !it.archived) }
                Column(
                    Modifier.fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 18.dp)
                        .padding(bottom = 24.dp + navInset),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The tap pairs the current tab with null, so the editor opens to create an
                    // entry of that kind.
                    BkGhostButton(
                        if (kind.value == "supplier") "Nuovo fornitore" else "Nuovo operatore esterno",
                        { editing.value = kind.value to null },
                    )
                    // The new-entry button stays above this empty state. The empty state also
                    // appears when the only entries of this kind are archived and the switch is
                    // off.
                    if (visible.isEmpty()) {
                        BkEmptyState(
                            if (kind.value == "supplier") Icons.Filled.Business else Icons.Filled.Groups,
                            if (kind.value == "supplier") "Nessun fornitore" else "Nessun operatore esterno",
                            subtitle = if (kind.value == "supplier") {
                                "Hotel, agenzie e concierge che ti mandano clienti."
                            } else {
                                "Gli armatori a cui affidi un'uscita quando sei pieno."
                            },
                        )
                    }
                    // Each card opens the editor with its own counterpart, paired with the kind of
                    // the tab currently shown.
                    visible.forEach { c ->
                        CounterpartCard(c) { editing.value = kind.value to c }
                    }
                    Row(
                        Modifier.fillMaxWidth().padding(top = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "Mostra archiviati",
                            Modifier.weight(1f),
                            style = TextStyle(color = BkColor.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                        )
                        Switch(checked = showArchived.value, onCheckedChange = { showArchived.value = it })
                    }
                    Text(
                        "Una ditta che fa entrambe le cose ha due schede.",
                        style = TextStyle(color = BkColor.faint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                    )
                }
            }
        }

        // While the editor is open, the BackHandler takes the system back gesture and closes the
        // editor instead of leaving the screen through onBack.
        editing.value?.let { (k, cp) ->
            BackHandler(true) { editing.value = null }
            // The first callback just closes the editor without reloading. The second takes the
            // result message, closes the editor, queues the toast and then reloads.
            CounterpartEditScreen(api, k, cp, { editing.value = null }) { message ->
                editing.value = null
                toast.value = BkToastData(message)
                // This call runs on the remembered scope because it starts from a callback, not
                // from composition. It does not set items back to null first, so the spinner
                // branch is not forced during the reload.
                scope.launch { load(api, items, loadError, toast) }
            }
        }

        // The toast is the last child, so it draws above the editor. Its dismiss callback clears
        // the held data, and it sits 18dp above the navigation bar.
        BkToast(
            toast.value,
            { toast.value = null },
            Modifier.align(Alignment.BottomCenter).padding(bottom = navInset + 18.dp),
        )
    }
}
