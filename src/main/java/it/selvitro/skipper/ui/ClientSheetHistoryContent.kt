/*
 * Draws a client sheet's history as a column of HistoryRow items. Each click passes the row's
 * entry to clientSheetContentOpenService, along with the state holders the caller owns.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.ClientSheet
import it.selvitro.skipper.data.DepartureBooking
import it.selvitro.skipper.data.SkipperApi
import kotlinx.coroutines.CoroutineScope

/**
 * History rows separated by 1dp lines; rows are tappable only while no ride
 * is being opened.
 */
@Composable
internal fun clientSheetHistoryContent(
    sheet: ClientSheet,
    scope: CoroutineScope,
    api: SkipperApi,
    busyRideId: MutableState<String?>,
    openExtId: MutableState<String?>,
    openBooking: MutableState<DepartureBooking?>,
    toast: MutableState<BkToastData?>,
) {
    Column {
        // With three entries, dividers come before indices 1 and 2: two lines, none at the edges.
        // An empty history draws nothing.
        sheet.history.forEachIndexed { i, h ->
            if (i > 0) {
                Box(Modifier.fillMaxWidth().height(1.dp).background(BkColor.line))
            }
            // Every row reads busyRideId during composition, so while any ride id is set all rows
            // are disabled, not only the busy one.
            HistoryRow(
                item = h,
                tappable = busyRideId.value == null,
                onClick = remember(scope, api, h) {
                    {
                        // The lambda is remembered only by scope, api and h, so the state holders
                        // it captures are the ones from the composition that created it.
                        clientSheetContentOpenService(
                            scope = scope,
                            openExtId = openExtId,
                            api = api,
                            busyRideId = busyRideId,
                            openBooking = openBooking,
                            toast = toast,
                            h = h,
                        )
                    }
                },
            )
        }
    }
}
