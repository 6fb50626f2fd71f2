/*
 * Packs everything a save needs into a no-argument function object, so a caller can start a save
 * without holding the scope, API, boat id or state holders itself.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.SkipperApi
import kotlinx.coroutines.CoroutineScope

internal class ListinoSectionSave(
    private val scope: CoroutineScope,
    private val stateDelegate: MutableState<ListinoFormState?>,
    private val isSavingDelegate: MutableState<Boolean>,
    private val api: SkipperApi,
    private val boatId: String,
    private val onToast: (BkToastData) -> Unit,
    private val loadErrorDelegate: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
	        // Every call reuses the scope, holders and boat id captured at construction, so
	        // repeated calls all act on the same shared state.
	        saveListinoSection(
	            scope = scope,
	            stateDelegate = stateDelegate,
	            isSavingDelegate = isSavingDelegate,
	            api = api,
	            boatId = boatId,
	            onToast = onToast,
	            loadErrorDelegate = loadErrorDelegate,
	        )
    }
}
