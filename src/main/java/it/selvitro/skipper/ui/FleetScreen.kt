/*
 * Shows the skipper's catalogue as two tabs: boats, and services (tours). It holds all screen
 * state in remembered Compose state and hands setter lambdas to loadFleet and changeMode, which
 * write the results back into that state. A load runs on first composition, whenever reloadToken
 * changes, and on pull-to-refresh. A spinner shows only while loading with no boat list yet; a
 * missing list shows an error state; otherwise the selected tab is rendered. Tapping a boat's mode
 * opens a bottom sheet whose choice is passed to changeMode.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DirectionsBoat
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkAppBar
import it.selvitro.core.design.BkCard
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkEmptyState
import it.selvitro.core.design.BkGhostButton
import it.selvitro.core.design.BkSegmentOption
import it.selvitro.core.design.BkSegmentedControl
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.skipper.data.BoatProductRow
import it.selvitro.skipper.data.FleetBoat
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.ui.components.bkNoRippleClickable
import kotlinx.coroutines.launch

/**
 * Sets the order of the rows in the mode sheet; each entry is also matched against a boat's
 * bookingMode to bold and tick the current one.
 */
private val BOOKING_MODES = listOf("private", "shared", "hybrid")

/**
 * Any value other than "shared" or "hybrid", including "private", gets the "Privata" label.
 */
fun bookingModeLabel(mode: String): String = when (mode) {
  "shared" -> "Condivisa"
  "hybrid" -> "Ibrida"
  else -> "Privata"
}

private const val TAB_BOATS = "boats"

private const val TAB_SERVICES = "services"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FleetScreen(
  api: SkipperApi,
  reloadToken: Int,
  onBack: () -> Unit,
  onEditBoat: (boatId: String?) -> Unit,
  onEditTour: (tourId: String?) -> Unit,
) {
  StatusBarIcons(false)
  // Stays null until loadFleet sets a list, so null and an empty fleet lead to different branches
  // below.
  var boats by remember { mutableStateOf<List<FleetBoat>?>(null) }
  // Kept separate from boats so the services tab can show its own error while the boats tab still
  // works.
  var products by remember { mutableStateOf<List<BoatProductRow>?>(null) }
  // Starts true so that the first composition shows the spinner rather than the error state.
  var isLoading by remember { mutableStateOf(true) }
  var isRefreshing by remember { mutableStateOf(false) }
  var errorMessage by remember { mutableStateOf<String?>(null) }
  var toast by remember { mutableStateOf<BkToastData?>(null) }
  // A non-null value opens the mode sheet for that boat; clearing it closes the sheet.
  var modeSheetBoat by remember { mutableStateOf<FleetBoat?>(null) }
  var tab by remember { mutableStateOf(TAB_BOATS) }
  val scope = rememberCoroutineScope()

  // Keyed on reloadToken, so the load runs once on entry and again each time the caller passes a
  // new token; a new key cancels the run still in progress.
  LaunchedEffect(reloadToken) {
    loadFleet(api, { isLoading = it }, { boats = it }, { errorMessage = it }, { products = it })
  }

  // The screen draws edge to edge, so the system bar heights are measured here and applied as
  // padding by hand.
  val topInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
  val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

  Box(modifier = Modifier.fillMaxSize()) {
    Column(
      modifier =
        Modifier.fillMaxSize().background(BkColor.screen).padding(top = topInset),
    ) {
      BkAppBar(
        title = "Il mio catalogo",
        onBack = onBack,
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
      )
      HorizontalDivider(color = BkColor.line, thickness = 1.dp)

      // Due viste: barche e servizi.
      BkSegmentedControl(
        options = listOf(BkSegmentOption(TAB_BOATS, "Barche"), BkSegmentOption(TAB_SERVICES, "Servizi")),
        selected = tab,
        onSelect = { tab = it },
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
      )

      // Copied into a local val because a delegated state property cannot be smart cast, and the
      // branches below need it non-null.
      val currentBoats = boats
      when {
        // Once a list exists, later reloads keep showing it instead of blanking the screen with
        // the spinner.
        isLoading && currentBoats == null ->
          Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = BkColor.azure)
          }

        // Reached when loading ended without a boat list; errorMessage, if set, becomes the
        // subtitle.
        currentBoats == null ->
          Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            BkEmptyState(
              icon = Icons.Filled.DirectionsBoat,
              title = "Impossibile caricare il catalogo",
              subtitle = errorMessage,
            )
          }

        else -> {
          // Tirare giù ricarica barche e servizi.
          val pullState = rememberPullToRefreshState()
          // Only this branch has pull-to-refresh, so it is reachable only once a boat list has
          // loaded.
          PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = {
              scope.launch {
                // isRefreshing drives the indicator; it is set around the same loadFleet call used
                // on entry, so the indicator stays up until that call returns.
                isRefreshing = true
                loadFleet(api, { isLoading = it }, { boats = it }, { errorMessage = it }, { products = it })
                isRefreshing = false
              }
            },
            modifier = Modifier.fillMaxSize(),
            state = pullState,
            indicator = {
              PullToRefreshDefaults.Indicator(
                state = pullState,
                isRefreshing = isRefreshing,
                modifier = Modifier.align(Alignment.TopCenter),
                containerColor = BkColor.card,
                color = BkColor.azure,
              )
            },
          ) {
            // The pull gesture reaches PullToRefreshBox through nested scrolling, so the column is
            // made scrollable even when its content is short. The bottom padding adds the
            // navigation bar height so that the last button clears it.
            Column(
              modifier =
                Modifier.fillMaxSize()
                  .verticalScroll(rememberScrollState())
                  .padding(start = 18.dp, end = 18.dp)
                  .padding(bottom = 24.dp + bottomInset),
              verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
              if (tab == TAB_BOATS) {
                // The empty state is shown in addition to the "Nuova barca" button below, not in
                // place of it.
                if (currentBoats.isEmpty()) {
                  BkEmptyState(
                    icon = Icons.Filled.DirectionsBoat,
                    title = "Nessuna barca in flotta",
                    subtitle = "Aggiungi la prima: nome, posti, foto e il tuo netto.",
                  )
                }
                // Each card opens the editor with its boat's id, and its mode control opens the
                // sheet for that same boat.
                currentBoats.forEach { boat ->
                  BoatCard(
                    boat = boat,
                    onOpen = { onEditBoat(boat.boatId) },
                    onTapMode = { modeSheetBoat = boat },
                  )
                }
                // A null id asks the caller to open the editor for a new boat.
                BkGhostButton(label = "Nuova barca", onClick = { onEditBoat(null) })
              } else {
                val currentProducts = products
                // A null list here means the services did not arrive even though boats did; the
                // subtitle points the user to pull-to-refresh.
                if (currentProducts == null) {
                  BkEmptyState(
                    icon = Icons.Filled.Explore,
                    title = "Impossibile caricare i servizi",
                    subtitle = "Tira giù per riprovare.",
                  )
                } else {
                  if (currentProducts.isEmpty()) {
                    BkEmptyState(
                      icon = Icons.Filled.Explore,
                      title = "Nessun servizio",
                      subtitle = "Un servizio è una gita vendibile: nome, destinazione e il netto di ogni barca.",
                    )
                  }
                  currentProducts.forEach { product ->
                    ProductCard(product = product, onOpen = { onEditTour(product.id) })
                  }
                }
                // Shown whatever the state of the list, so a new service can be created even when
                // loading failed; null asks for a new tour.
                BkGhostButton(label = "Nuovo servizio", onClick = { onEditTour(null) })
              }
            }
          }
        }
      }
    }
    // Drawn last inside the Box so that it overlays the content, anchored above the navigation
    // bar.
    BkToast(
      data = toast,
      onDismiss = { toast = null },
      modifier =
        Modifier.align(Alignment.BottomCenter)
          .padding(bottom = bottomInset + 18.dp),
    )
  }

  // Cambio modalità di vendita (privata / condivisa / ibrida).
  val boat = modeSheetBoat
  // The sheet sits outside the Box and is composed only while modeSheetBoat is set, so dismissing
  // it removes it from the composition.
  if (boat != null) {
    // skipPartiallyExpanded makes the sheet open straight to full height, since its short list of
    // rows needs no half-open step.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
      onDismissRequest = { modeSheetBoat = null },
      sheetState = sheetState,
      containerColor = BkColor.screen,
    ) {
      Column(modifier = Modifier.padding(bottom = 24.dp)) {
        Text(
          text = "Modalità di vendita",
          modifier = Modifier.padding(horizontal = 18.dp, vertical = 4.dp),
          style = TextStyle(color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold),
        )
        Text(
          text = boat.name,
          modifier = Modifier.padding(horizontal = 18.dp, vertical = 4.dp),
          style = TextStyle(color = BkColor.faint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
        )
        BOOKING_MODES.forEach { mode ->
          Row(
            modifier =
              Modifier.fillMaxWidth()
                .bkNoRippleClickable {
                  // Receives the scope plus every state setter, so it can show a toast and reload
                  // the fleet itself; the chosen boat and mode are captured for this row.
                  changeMode(scope, api, { toast = it }, { isLoading = it }, { boats = it }, { errorMessage = it }, { products = it }, boat, mode)
                  // The sheet closes at once without waiting for the change to finish. Tapping the
                  // already current mode still calls changeMode.
                  modeSheetBoat = null
                }
                .padding(horizontal = 18.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            Text(
              text = bookingModeLabel(mode),
              modifier = Modifier.weight(1f),
              style =
                TextStyle(
                  color = BkColor.ink,
                  fontSize = 14.sp,
                  fontWeight = if (mode == boat.bookingMode) FontWeight.Bold else FontWeight.Medium,
                ),
            )
            // The tick and the bold weight use the same test, so at most one row is marked, and
            // none if the boat's mode is not in BOOKING_MODES.
            if (mode == boat.bookingMode) {
              Icon(Icons.Filled.Check, null, modifier = Modifier.size(15.dp), tint = BkColor.azure)
            }
          }
        }
      }
    }
  }
}

/**
 * Riga "Servizi" (gite), stessa forma della riga "Barche" ma con i VETTORI, non la
 * proprietà: quante barche coprono la gita e se ognuna la vende in privata o in
 * condivisa — la modalità qui è per-gita (boat_products), indipendente da quella
 * "a vendere" della barca.
 */
@Composable
private fun ProductCard(product: BoatProductRow, onOpen: () -> Unit) {
  // The whole card is one click target that opens the tour editor.
  BkCard(modifier = Modifier.fillMaxWidth()) {
    Column(
      modifier =
        Modifier.fillMaxWidth()
          .bkNoRippleClickable(onClick = onOpen)
          .padding(horizontal = 16.dp, vertical = 14.dp),
      verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
          text = product.name,
          modifier = Modifier.weight(1f),
          fontSize = 15.sp,
          fontWeight = FontWeight.Bold,
          color = BkColor.ink,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
        Text(text = "Modifica", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = BkColor.azure)
      }
      Text(
        text = product.destination,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        color = BkColor.muted,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
      )
      // Disabled vectors are left out, so a tour whose boats are all disabled shows the "Nessuna
      // barca attiva" fallback.
      val vectorsEnabled = product.vectors.filter { it.enabled }
      // Each enabled vector becomes "name · mode", with any mode other than "shared" shown as
      // privata. For example, Aurora shared and Brezza hybrid give "Aurora · condivisa  ·  Brezza
      // · privata". The line is cut to two lines with an ellipsis.
      Text(
        text =
          vectorsEnabled.joinToString(separator = "  ·  ") { vector ->
            val mode = if (vector.bookingMode == "shared") "condivisa" else "privata"
            "${vector.boatName} · $mode"
          }.ifEmpty { "Nessuna barca attiva" },
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        color = BkColor.faint,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
      )
    }
  }
}
