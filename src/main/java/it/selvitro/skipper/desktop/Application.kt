/*
 * The app's root: the splash first, then the sign-in while no operator is signed in, else the home
 * and the screens it opens. The whole navigation is one back stack of screens held here: the home
 * lies under it, each HomeActions callback pushes a screen, and a screen's onBack, the Escape key
 * (through BackDispatcher) or signing out takes it away. A charter link the app was started with
 * is answered before all of this, without signing in.
 */
package it.selvitro.skipper.desktop

import androidx.activity.compose.BackHandler
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import it.selvitro.skipper.CalendarOutingOpener
import it.selvitro.skipper.ExtEditTarget
import it.selvitro.skipper.HomeOutingOpener
import it.selvitro.skipper.SkipperAppGraph
import it.selvitro.skipper.data.AuthState
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.SkipperAuthStore
import it.selvitro.skipper.data.SkipperChatTarget
import it.selvitro.skipper.data.departureKeyFromItemId
import it.selvitro.skipper.push.SkipperCharterLink
import it.selvitro.skipper.push.SkipperPushTarget
import it.selvitro.skipper.ui.AccountingScreen
import it.selvitro.skipper.ui.BkBookingSheet
import it.selvitro.skipper.ui.CalendarScreen
import it.selvitro.skipper.ui.CharterConfirmScreen
import it.selvitro.skipper.ui.CharterPrefill
import it.selvitro.skipper.ui.ChatScreen
import it.selvitro.skipper.ui.ClientsScreen
import it.selvitro.skipper.ui.CounterpartsScreen
import it.selvitro.skipper.ui.DepartureScreen
import it.selvitro.skipper.ui.DeparturesScreen
import it.selvitro.skipper.ui.ExtServiceDetailScreen
import it.selvitro.skipper.ui.ExtServiceEditScreen
import it.selvitro.skipper.ui.BoatEditScreen
import it.selvitro.skipper.ui.FleetScreen
import it.selvitro.skipper.ui.FuelScreen
import it.selvitro.skipper.ui.GareScreen
import it.selvitro.skipper.ui.HomeActions
import it.selvitro.skipper.ui.HomeScreen
import it.selvitro.skipper.ui.LoginScreen
import it.selvitro.skipper.ui.MessagesScreen
import it.selvitro.skipper.ui.NewCharterScreen
import it.selvitro.skipper.ui.PasswordScreen
import it.selvitro.skipper.ui.PlanningScreen
import it.selvitro.skipper.ui.ProfileScreen
import it.selvitro.skipper.ui.RequestsScreen
import it.selvitro.skipper.ui.SettingsScreen
import it.selvitro.skipper.ui.SkipperSplash
import it.selvitro.skipper.ui.TourEditScreen
import it.selvitro.skipper.ui.WeatherScreen

/** Una schermata della pila di navigazione, sopra la Home. */
sealed interface AppScreen {
    /** Le schermate che su telefono apre un push: sul desktop le apre la navigazione. */
    data class Push(val target: SkipperPushTarget) : AppScreen
    /** Tour & Posti: le partenze dei prossimi giorni. */
    data object Departures : AppScreen
    /** Una partenza, per chiave. */
    data class Departure(val key: String) : AppScreen
    /** Il planning del giorno [date] (ISO), oggi se null. */
    data class Planning(val date: String? = null) : AppScreen
    /** Nuova uscita a noleggio, eventualmente precompilata. */
    data class NewCharter(val prefill: CharterPrefill? = null) : AppScreen
    /** Le gare aperte e le mie proposte. */
    data object Gare : AppScreen
    /** Impostazioni: la vendita immediata è la prima sezione. */
    data object Settings : AppScreen
    data object Profile : AppScreen
    data object Password : AppScreen
    data object Fuel : AppScreen
    data object Weather : AppScreen
    /** Scheda di un servizio esterno. */
    data class External(val id: String) : AppScreen
    data object Counterparts : AppScreen
    data object Accounting : AppScreen
    /** La scheda di una barca nuova; quella di una barca salvata è Push(BoatEdit). */
    data object NewBoat : AppScreen
    /** La scheda di un servizio del catalogo, nuovo con productId null. */
    data class TourEdit(val productId: String?) : AppScreen

    /** La rubrica clienti (dalle Impostazioni). */
    data object Clients : AppScreen
}

/** Nuovo servizio esterno (eventualmente precompilato) o modifica di uno esistente. */
internal data class ExtEdit(val target: ExtEditTarget) : AppScreen

/** Radice dell'app: splash, accesso, poi Home e le schermate che apre; [charterLink] si apre per primo. */
@Composable
fun Application(charterLink: SkipperCharterLink? = null) {
    val auth = SkipperAppGraph.auth
    val api = SkipperAppGraph.api
    var splashDone by remember { mutableStateOf(false) }
    val authState by auth.state.collectAsState()
    // A charter link is answered before anything else, without signing in; closing it starts the app.
    var openLink by remember { mutableStateOf(charterLink) }
    MaterialTheme {
        val link = openLink
        when {
            link != null -> CharterConfirmScreen(link, onClose = { openLink = null })
            !splashDone -> SkipperSplash(onFinished = { splashDone = true })
            authState == AuthState.LoggedOut -> LoginScreen(auth, api)
            else -> SignedIn(api, auth)
        }
    }
}

/**
 * The signed-in part: the home with the back stack above it. Signing out takes this out of the
 * composition, so the next sign-in starts again from the home.
 */
@Composable
private fun SignedIn(api: SkipperApi, auth: SkipperAuthStore) {
    val stack = remember { mutableStateListOf<AppScreen>() }
    val back: () -> Unit = { stack.removeLastOrNull() }
    // Registered before any screen's own handler, so a screen's inner back (a sheet, a step) wins.
    BackHandler(enabled = stack.isNotEmpty(), onBack = back)
    // openOuting leaves the target of an outing tapped in the home or the calendar in one of these.
    val departureKey = remember { mutableStateOf("") }
    val extDetailId = remember { mutableStateOf("") }
    val showRequests = remember { mutableStateOf(false) }
    val bookingId = remember { mutableStateOf("") }
    // Bumped by each save of the external-service form, so the detail under it loads again.
    var extReload by remember { mutableIntStateOf(0) }
    // Bumped when an editor saves, so the catalogue reloads.
    var catalogReload by remember { mutableIntStateOf(0) }
    val actions = remember {
        HomeActions(
            onOpenAddCharter = { stack += AppScreen.NewCharter() },
            onOpenToday = { stack += AppScreen.Push(SkipperPushTarget.Calendar) },
            onOpenRequests = { stack += AppScreen.Push(SkipperPushTarget.Requests) },
            onOpenPlanning = { stack += AppScreen.Planning() },
            onOpenFleet = { stack += AppScreen.Push(SkipperPushTarget.Fleet) },
            onOpenWeather = { stack += AppScreen.Weather },
            onOpenFuel = { stack += AppScreen.Fuel },
            onOpenSettings = { stack += AppScreen.Settings },
            onOpenDepartures = { stack += AppScreen.Departures },
            onOpenDeparture = { id -> stack += AppScreen.Departure(departureKeyFromItemId(id, "departure") ?: id) },
            onOpenBoatEdit = { id -> stack += if (id == null) AppScreen.NewBoat else AppScreen.Push(SkipperPushTarget.BoatEdit(id)) },
            onLogout = { auth.logout() },
            onOpenOuting = HomeOutingOpener(departureKey, extDetailId, showRequests, bookingId),
            onOpenCalendarDay = { stack += AppScreen.Push(SkipperPushTarget.Day(it)) },
            onNewCharterPrefilled = { stack += AppScreen.NewCharter(it) },
            onOpenGare = { stack += AppScreen.Gare },
            onOpenMessages = { stack += AppScreen.Push(SkipperPushTarget.Messages) },
            onOpenDirectBooking = { stack += AppScreen.Settings },
            onOpenExtNew = { stack += ExtEdit(ExtEditTarget()) },
            onOpenAccounting = { stack += AppScreen.Accounting },
            onOpenExternal = { stack += AppScreen.External(it) },
            onOpenCounterparts = { stack += AppScreen.Counterparts },
            onNewExternal = { stack += ExtEdit(ExtEditTarget(prefill = it)) },
        )
    }
    val onOpenOuting = remember { CalendarOutingOpener(departureKey, extDetailId, showRequests, bookingId) }
    // An outing's screen opens through the home's callbacks; the booking sheet reads bookingId.
    LaunchedEffect(departureKey.value, extDetailId.value, showRequests.value) {
        if (departureKey.value.isNotEmpty()) actions.onOpenDeparture(departureKey.value)
        if (extDetailId.value.isNotEmpty()) actions.onOpenExternal(extDetailId.value)
        if (showRequests.value) actions.onOpenRequests()
        departureKey.value = ""
        extDetailId.value = ""
        showRequests.value = false
    }
    // A booking sheet's chat opens the booking's thread in the chat screen.
    val openBookingChat: (String) -> Unit = { stack += AppScreen.Push(SkipperPushTarget.Chat(SkipperChatTarget.Booking(it))) }
    when (val top = stack.lastOrNull()) {
        null -> HomeScreen(api, actions)
        AppScreen.Departures -> DeparturesScreen(api, 0, onBack = back, onOpenDeparture = { stack += AppScreen.Departure(it) })
        is AppScreen.Departure -> DepartureScreen(
            api, top.key, onBack = back, onOpenExternal = actions.onOpenExternal, onOpenChat = openBookingChat,
        )
        is AppScreen.Planning -> PlanningScreen(api, back, top.date)
        is AppScreen.NewCharter -> NewCharterScreen(api, back, onCreated = actions.onMutated, top.prefill)
        AppScreen.Gare -> GareScreen(api, back)
        AppScreen.Settings -> SettingsScreen(
            api, back, onSaved = {}, onOpenCounterparts = actions.onOpenCounterparts,
            onOpenClients = { stack += AppScreen.Clients },
            onOpenProfile = { stack += AppScreen.Profile }, onOpenPassword = { stack += AppScreen.Password },
        )
        AppScreen.Profile -> ProfileScreen(api, back)
        AppScreen.Password -> PasswordScreen(api, back)
        AppScreen.Fuel -> FuelScreen(api, back)
        AppScreen.Weather -> WeatherScreen(api, back)
        is ExtEdit -> ExtServiceEditScreen(api, top.target.prefill, top.target.existing, onBack = back, onSaved = { extReload++ })
        // Keyed by id: a detail pushed over another one (from the client sheet) loads its own service.
        is AppScreen.External -> key(top.id) {
            ExtServiceDetailScreen(
                api, top.id, extReload, onBack = back,
                onEdit = { stack += ExtEdit(ExtEditTarget(existing = it)) }, onMutated = actions.onMutated,
                onOpenExternal = actions.onOpenExternal,
            )
        }
        AppScreen.Counterparts -> CounterpartsScreen(api, onBack = back)
        AppScreen.Accounting -> AccountingScreen(api, onBack = back, onOpenExternal = actions.onOpenExternal)
        AppScreen.Clients -> ClientsScreen(api, onBack = back)
        // The screens that a push names on a phone.
        is AppScreen.Push -> when (val target = top.target) {
            SkipperPushTarget.Calendar, is SkipperPushTarget.Day -> CalendarScreen(
                api, back, onOpenOuting, actions.onNewCharterPrefilled, onOpenHours = { stack += AppScreen.Planning(it) },
                initialDay = (target as? SkipperPushTarget.Day)?.date, onMutated = actions.onMutated,
            )
            SkipperPushTarget.Requests -> RequestsScreen(api, back, actions.onMutated)
            is SkipperPushTarget.Gara -> GareScreen(api, back, target.jobId)
            SkipperPushTarget.Messages -> MessagesScreen(api, back) { stack += AppScreen.Push(SkipperPushTarget.Chat(it)) }
            is SkipperPushTarget.Chat -> ChatScreen(api, target.target, back)
            SkipperPushTarget.Fleet -> FleetScreen(api, catalogReload, back, onEditBoat = actions.onOpenBoatEdit, onEditTour = { stack += AppScreen.TourEdit(it) })
            is SkipperPushTarget.BoatEdit -> BoatEditScreen(api, target.boatId, back, onSaved = { catalogReload++ })
        }
        AppScreen.NewBoat -> BoatEditScreen(api, null, back, onSaved = { catalogReload++ })
        is AppScreen.TourEdit -> TourEditScreen(api, top.productId, back, onSaved = { catalogReload++ })
    }
    // A booking outing opens its sheet over the screen it was tapped in.
    if (bookingId.value.isNotEmpty()) {
        BkBookingSheet(
            api, bookingId.value, onMutated = { actions.onMutated() }, onDismiss = { bookingId.value = "" },
            onOpenChat = { bookingId.value = ""; openBookingChat(it) },
            onOpenExternal = { bookingId.value = ""; actions.onOpenExternal(it) },
        )
    }
}
