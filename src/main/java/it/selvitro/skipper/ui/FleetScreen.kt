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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import it.selvitro.core.design.BkChip
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkType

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

/**
 * Loads the fleet, then the services. A failed fleet call sets the error but leaves the previous
 * boats in place; the services are optional, so a failure there only clears their list.
 */
private suspend fun loadFleet(
  api: SkipperApi,
  setLoading: (Boolean) -> Unit,
  setBoats: (List<FleetBoat>?) -> Unit,
  setError: (String?) -> Unit,
  setProducts: (List<BoatProductRow>?) -> Unit,
) {
  setLoading(true)
  try {
    setBoats(api.fleet().boats)
    setError(null)
  } catch (error: Exception) {
    setError(error.message ?: "Errore di caricamento.")
  }
  setProducts(runCatching { api.products().products }.getOrNull())
  setLoading(false)
}

/**
 * Sends the boat's new sale mode, shows a toast and reloads the fleet. Picking the mode the boat
 * already has sends no request.
 */
private fun changeMode(
  scope: CoroutineScope,
  api: SkipperApi,
  setToast: (BkToastData?) -> Unit,
  setLoading: (Boolean) -> Unit,
  setBoats: (List<FleetBoat>?) -> Unit,
  setError: (String?) -> Unit,
  setProducts: (List<BoatProductRow>?) -> Unit,
  boat: FleetBoat,
  mode: String,
) {
  if (mode == boat.bookingMode) return
  scope.launch {
    try {
      api.setBookingMode(boat.boatId, mode)
      setToast(BkToastData("${boat.name}: vendita ${bookingModeLabel(mode).lowercase()}.", BkChipTone.Ok))
      // loadFleet catches its own errors, so only a failed mode change reaches the catch below.
      loadFleet(api, setLoading, setBoats, setError, setProducts)
    } catch (error: Exception) {
      setToast(BkToastData(error.message ?: "Modifica non riuscita.", BkChipTone.Danger))
    }
  }
}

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
              message = errorMessage,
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
                    message = "Aggiungi la prima: nome, posti, foto e il tuo netto.",
                  )
                }
                // Each card opens the editor with its boat's id, and its mode control opens the
                // sheet for that same boat.
                currentBoats.forEach { boat ->
                  BoatCard(
                    b = boat,
                    onOpen = { onEditBoat(boat.boatId) },
                    onTapMode = { modeSheetBoat = boat },
                  )
                }
                // A null id asks the caller to open the editor for a new boat.
                BkGhostButton(text = "Nuova barca", onClick = { onEditBoat(null) })
              } else {
                val currentProducts = products
                // A null list here means the services did not arrive even though boats did; the
                // subtitle points the user to pull-to-refresh.
                if (currentProducts == null) {
                  BkEmptyState(
                    icon = Icons.Filled.Explore,
                    title = "Impossibile caricare i servizi",
                    message = "Tira giù per riprovare.",
                  )
                } else {
                  if (currentProducts.isEmpty()) {
                    BkEmptyState(
                      icon = Icons.Filled.Explore,
                      title = "Nessun servizio",
                      message = "Un servizio è una gita vendibile: nome, destinazione e il netto di ogni barca.",
                    )
                  }
                  currentProducts.forEach { product ->
                    ProductCard(product = product, onOpen = { onEditTour(product.id) })
                  }
                }
                // Shown whatever the state of the list, so a new service can be created even when
                // loading failed; null asks for a new tour.
                BkGhostButton(text = "Nuovo servizio", onClick = { onEditTour(null) })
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

/*
 * Renders one fleet boat as a tappable Compose card: a top row with the thumbnail and a summary,
 * then the boat's private price list for each format, then a hint line. A tap on the card calls
 * onOpen, and a tap on the booking-mode chip calls onTapMode; both use bkNoRippleClickable. Text
 * comes from boatStatusLabel, bookingModeLabel and euro, while colours and type come from BkColor
 * and BkType.
 */
/**
 * Card for one fleet boat: photo or placeholder, name, status, seats and net price,
 * booking mode chip and the private price list for each format.
 */
@Composable
private fun BoatCard(b: FleetBoat, onOpen: () -> Unit, onTapMode: () -> Unit) {
    // The clickable modifier is set on the whole card, so a tap anywhere that the mode chip does
    // not handle opens the boat.
    BkCard(
        modifier = Modifier.fillMaxWidth().bkNoRippleClickable(onOpen),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                val thumbShape = RoundedCornerShape(10.dp)
                // A null imageUrl draws a static boat icon in a box. Otherwise AsyncImage loads
                // the URL and shows the same icon while it loads. Both branches use the same 84×56
                // size, so the text column beside them does not move.
                if (b.imageUrl != null) {
                    // The image is clipped before the background is drawn, so both follow the
                    // rounded corners. Crop fills the whole frame whatever the photo's aspect
                    // ratio.
                    AsyncImage(
                        model = b.imageUrl,
                        contentDescription = null,
                        modifier = Modifier
                            .size(width = 84.dp, height = 56.dp)
                            .clip(thumbShape)
                            .background(BkColor.card2, thumbShape),
                        contentScale = ContentScale.Crop,
                        placeholder = rememberVectorPainter(Icons.Filled.DirectionsBoat),
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .size(width = 84.dp, height = 56.dp)
                            .clip(thumbShape)
                            .background(BkColor.fieldBg, thumbShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Filled.DirectionsBoat, contentDescription = null, tint = BkColor.faint, modifier = Modifier.size(20.dp))
                    }
                }
                // weight(1f) gives this column all the row width left after the fixed-size
                // thumbnail.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f, fill = false) lets a long name shrink and end in an ellipsis
                        // so the status chip stays visible. A short name keeps only its own width.
                        Text(b.name, style = TextStyle(color = BkColor.ink, fontSize = 16.sp, fontWeight = FontWeight.Black), modifier = Modifier.weight(1f, fill = false), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Only the exact string "published" gets the Ok tone. Any other status,
                        // including an unknown one, is shown as Amber.
                        BkChip(boatStatusLabel(b.status), tone = if (b.status == "published") BkChipTone.Ok else BkChipTone.Amber)
                    }
                    // listOfNotNull drops the price part when netPricePerSeat is null. For
                    // example, 8 seats with no price gives "8 posti" with no trailing separator.
                    // With a price, the two parts are joined by " · ".
                    Text(
                        listOfNotNull(
                            "${b.maxGuests} posti",
                            b.netPricePerSeat?.let { "${euro(it)}/posto netto" },
                        ).joinToString(" · "),
                        style = TextStyle(
                            color = BkColor.muted,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        ),
                    )
                    // This Box is nested inside the card's clickable and carries its own handler.
                    // The inner clickable takes the tap, so tapping the chip calls onTapMode and
                    // not onOpen.
                    Box(modifier = Modifier.bkNoRippleClickable(onTapMode)) {
                        BkChip(
                            bookingModeLabel(b.bookingMode),
                            tone = if (b.bookingMode == "private") BkChipTone.Azure else BkChipTone.Ok,
                        )
                    }
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                BkLabel("Listino privata")
                // A divider is drawn only before items after the first, so n formats get n−1
                // lines. An empty list shows just the label.
                b.formats.forEachIndexed { i, f ->
                    if (i > 0) Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(BkColor.line))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                            Text(f.label, style = TextStyle(color = BkColor.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold))
                            Text("${f.start} – ${f.end}", style = TextStyle(color = BkColor.faint, fontSize = 11.sp, fontWeight = FontWeight.SemiBold))
                        }
                        // A null price shows "manca a listino" in smaller amber text instead of
                        // the number style, so unpriced formats stand out.
                        Text(
                            f.price?.let { euro(it) } ?: "manca a listino",
                            style = if (f.price != null) BkType.numberStyle(13.5.sp).copy(color = BkColor.ink) else androidx.compose.ui.text.TextStyle(color = BkColor.amber, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                        )
                    }
                }
            }

            // This fixed hint sits at the bottom of every card.
            Text("Tocca per aprire la scheda: foto, prezzi, fasce, documenti.", style = TextStyle(color = BkColor.faint, fontSize = 11.5.sp, fontWeight = FontWeight.Medium))
        }
    }
}

/*
 * Draws a tappable summary card for one boat product, used to open that product. The card has a
 * header row with the name and a status chip, and a subtitle line that joins the destination and
 * the price count. The whole card calls onOpen when tapped.
 */
// Card for one boat product with its name, status chip, destination and price count.
@Composable
private fun ProductCard(product: BoatProductRow, onOpen: () -> Unit) {
    // Tap handling sits on the card's modifier, so the whole card area triggers onOpen, with no
    // ripple.
    BkCard(
        modifier = Modifier.fillMaxWidth().bkNoRippleClickable(onOpen),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // A null or empty name shows the placeholder. weight(1f) gives the name only the
                // width left after the chip, so a long name is cut with an ellipsis instead of
                // pushing the chip out.
                Text((product.name ?: "").ifEmpty { "Servizio senza nome" }, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false, style = TextStyle(color = BkColor.ink, fontSize = 15.5.sp, fontWeight = FontWeight.Black))
                // Only the exact status "published" gets the Ok tone. Any other status, including
                // null, is shown in Amber.
                BkChip(productStatusLabel(product.status), tone = if (product.status == "published") BkChipTone.Ok else BkChipTone.Amber)
            }
            // A null or blank destination is dropped, so destination "Elba" with 3 prices gives
            // "Elba · 3 prezzi a listino", and no destination gives just the price text.
            Text(
                listOfNotNull(
                    product.destination?.takeIf { it.isNotBlank() },
                    when (product.priceCount) {
                        // Zero prices also turn the whole subtitle amber.
                        0 -> "nessun prezzo a listino"
                        1 -> "1 prezzo a listino"
                        else -> "${product.priceCount} prezzi a listino"
                    },
                ).joinToString(" · "),
                style = TextStyle(
                    color = if (product.priceCount == 0) BkColor.amber else BkColor.muted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }
    }
}
