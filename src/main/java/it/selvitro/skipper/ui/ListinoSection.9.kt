/*
 * Draws a dashed rounded border for Compose content, and keeps a listino form's state in Compose
 * `MutableState` holders. Small read and write helpers wrap each holder's value. Loading puts a
 * fresh form from `SkipperApi` into the form holder, carrying over the old form's layout. Saving
 * runs in a coroutine: it sends the cells, shows a toast with the count, then reloads through the
 * same load path. A saving flag blocks overlapping saves and is cleared when the coroutine ends.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.SkipperApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Draws a dashed rounded-rectangle border behind the content. */
fun Modifier.dashedBorder(
    color: Color,
    cornerRadius: Dp,
    strokeWidth: Dp = 1.dp,
    dashLength: Dp = 4.dp,
    gapLength: Dp = 3.dp,
): Modifier =
    drawBehind {
        // Example: 1.dp at density 2 gives strokePx 2, so halfStroke is 1px and the rect is inset
        // 1px on every side.
        val strokePx = strokeWidth.toPx()
        val halfStroke = strokePx / 2f
        val radiusPx = cornerRadius.toPx()
        // Inset so the dashed border is fully drawn inside the bounds.
        val rect = Rect(
            left = halfStroke,
            top = halfStroke,
            right = size.width - halfStroke,
            bottom = size.height - halfStroke,
        )
        // The intervals alternate dash and gap lengths, and phase 0 starts the path with a full
        // dash.
        drawRoundRect(
            color = color,
            topLeft = Offset(rect.left, rect.top),
            size = Size(rect.width, rect.height),
            cornerRadius = CornerRadius(radiusPx, radiusPx),
            style = Stroke(
                width = strokePx,
                pathEffect = PathEffect.dashPathEffect(
                    intervals = floatArrayOf(dashLength.toPx(), gapLength.toPx()),
                    phase = 0f,
                ),
            ),
        )
    }

/**
 * Each helper touches only the holder's `.value`, so composables reading that holder recompose
 * after a write.
 */
internal fun readForm(stateDelegate: MutableState<ListinoFormState?>): ListinoFormState? =
    stateDelegate.value

internal fun writeForm(stateDelegate: MutableState<ListinoFormState?>, state: ListinoFormState?) {
    stateDelegate.value = state
}

internal fun readLoadError(loadErrorDelegate: MutableState<String?>): String? =
    loadErrorDelegate.value

internal fun writeLoadError(loadErrorDelegate: MutableState<String?>, error: String?) {
    loadErrorDelegate.value = error
}

internal fun readSaving(isSavingDelegate: MutableState<Boolean>): Boolean =
    isSavingDelegate.value

internal fun writeSaving(isSavingDelegate: MutableState<Boolean>, saving: Boolean) {
    isSavingDelegate.value = saving
}

internal fun readProposing(proposingDelegate: MutableState<ProposeCatalogTarget?>): ProposeCatalogTarget? =
    proposingDelegate.value

internal fun writeProposing(
    proposingDelegate: MutableState<ProposeCatalogTarget?>,
    target: ProposeCatalogTarget?,
) {
    proposingDelegate.value = target
}

/** Applies [update] to a copy of the current form and stores the copy; does nothing without a form. */
internal fun updateListinoForm(
    stateDelegate: MutableState<ListinoFormState?>,
    update: ListinoFormState.() -> Unit,
) {
    val current = readForm(stateDelegate) ?: return
    // If `copy()` yields null, nothing is written and the form is unchanged.
    val next = current.copy() ?: return
    update(next)
    // A new instance is stored instead of mutating `current`, so the holder gets a different
    // value. Changing fields of the stored object would not by itself write to the state.
    writeForm(stateDelegate, next)
}

/** Loads the listino and, when a form is already shown, keeps its layout across the refresh. */
internal suspend fun loadListinoSection(
    api: SkipperApi,
    boatId: String,
    onToast: (BkToastData) -> Unit,
    stateDelegate: MutableState<ListinoFormState?>,
    loadErrorDelegate: MutableState<String?>,
) {
    try {
        val loaded = api.listino(boatId)
        val next = ListinoFormState(loaded)
        val current = readForm(stateDelegate)
        // Layout is carried over only when a form was already present; the first load uses the
        // fresh form as is.
        if (current != null) next.keepLayout(current)
        writeForm(stateDelegate, next)
        // The error is cleared only after a successful load, so an earlier failure message stays
        // until data arrives.
        writeLoadError(loadErrorDelegate, null)
    } catch (e: Exception) {
        // Example: a failure on the first load shows an inline error and no form. A failure while
        // a form is shown keeps the old form and raises a danger toast.
        if (readForm(stateDelegate) == null) {
            writeLoadError(loadErrorDelegate, e.message ?: "Impossibile caricare il listino.")
        } else {
            onToast(BkToastData(e.message ?: "Impossibile ricaricare il listino.", BkChipTone.Danger))
        }
    }
}

/**
 * Saves the listino, reports how many prices are on sale and then reloads it.
 * Does nothing while a save is running or when the form can't be saved.
 */
internal fun saveListinoSection(
    scope: CoroutineScope,
    stateDelegate: MutableState<ListinoFormState?>,
    isSavingDelegate: MutableState<Boolean>,
    api: SkipperApi,
    boatId: String,
    onToast: (BkToastData) -> Unit,
    loadErrorDelegate: MutableState<String?>,
) {
    val form = readForm(stateDelegate) ?: return
    if (!form.canSave || readSaving(isSavingDelegate)) return
    // The flag is set before `launch`, so a second call made before the coroutine starts stops at
    // the check above.
    writeSaving(isSavingDelegate, true)
    scope.launch {
        try {
            val saved = api.saveListino(boatId, form.cellsToSend())
            // Example: 1 gives "prezzo", while 0 or 2 give "prezzi".
            val noun = if (saved == 1) "prezzo" else "prezzi"
            onToast(BkToastData("Salvato: $saved $noun in vendita.", BkChipTone.Ok))
            // `loadListinoSection` catches its own exceptions, so a failed reload reports through
            // its toast. The save-failure toast is not shown, and the saving flag stays true until
            // the reload finishes.
            loadListinoSection(api, boatId, onToast, stateDelegate, loadErrorDelegate)
        } catch (e: Exception) {
            onToast(BkToastData(e.message ?: "Salvataggio non riuscito.", BkChipTone.Danger))
        } finally {
            writeSaving(isSavingDelegate, false)
        }
    }
}
