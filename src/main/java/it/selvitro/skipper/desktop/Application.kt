/*
 * The app's root: the splash first, then the sign-in while no operator is signed in, else the home
 * and the screens it opens. The whole navigation is one back stack of screens held here: the home
 * lies under it, each HomeActions callback pushes a screen, and a screen's onBack, the Escape key
 * (through BackDispatcher) or signing out takes it away.
 */
package it.selvitro.skipper.desktop

import androidx.activity.compose.BackHandler
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import it.selvitro.skipper.SkipperAppGraph
import it.selvitro.skipper.data.AuthState
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.SkipperAuthStore
import it.selvitro.skipper.push.SkipperPushTarget
import it.selvitro.skipper.ui.BoatEditScreen
import it.selvitro.skipper.ui.FleetScreen
import it.selvitro.skipper.ui.HomeActions
import it.selvitro.skipper.ui.HomeScreen
import it.selvitro.skipper.ui.LoginScreen
import it.selvitro.skipper.ui.SkipperSplash
import it.selvitro.skipper.ui.TourEditScreen

/** Una schermata della pila di navigazione, sopra la Home. */
sealed interface AppScreen {
    /** Le schermate che su telefono apre un push: sul desktop le apre la navigazione. */
    data class Push(val target: SkipperPushTarget) : AppScreen
    /** La scheda di una barca nuova; quella di una barca salvata è Push(BoatEdit). */
    data object NewBoat : AppScreen
    /** La scheda di un servizio del catalogo, nuovo con productId null. */
    data class TourEdit(val productId: String?) : AppScreen
}

/** Radice dell'app: splash, accesso, poi Home e le schermate che apre. */
@Composable
fun Application() {
    val auth = SkipperAppGraph.auth
    val api = SkipperAppGraph.api
    var splashDone by remember { mutableStateOf(false) }
    val authState by auth.state.collectAsState()
    MaterialTheme {
        when {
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
    // Bumped when an editor saves, so the catalogue reloads.
    var catalogReload by remember { mutableIntStateOf(0) }
    val actions = remember {
        HomeActions(
            onOpenAddCharter = {},
            onOpenToday = {},
            onOpenRequests = {},
            onOpenPlanning = {},
            onOpenFleet = { stack += AppScreen.Push(SkipperPushTarget.Fleet) },
            onOpenWeather = {},
            onOpenFuel = {},
            onOpenSettings = {},
            onOpenDepartures = {},
            onOpenDeparture = {},
            onOpenBoatEdit = { id -> stack += if (id == null) AppScreen.NewBoat else AppScreen.Push(SkipperPushTarget.BoatEdit(id)) },
            onLogout = { auth.logout() },
        )
    }
    when (val top = stack.lastOrNull()) {
        null -> HomeScreen(api, actions)
        // Each push target's screen is joined here by the issue that brings the screen in.
        is AppScreen.Push -> when (val target = top.target) {
            SkipperPushTarget.Fleet -> FleetScreen(api, catalogReload, back, onEditBoat = actions.onOpenBoatEdit, onEditTour = { stack += AppScreen.TourEdit(it) })
            is SkipperPushTarget.BoatEdit -> BoatEditScreen(api, target.boatId, back, onSaved = { catalogReload++ })
            else -> {}
        }
        AppScreen.NewBoat -> BoatEditScreen(api, null, back, onSaved = { catalogReload++ })
        is AppScreen.TourEdit -> TourEditScreen(api, top.productId, back, onSaved = { catalogReload++ })
    }
}
