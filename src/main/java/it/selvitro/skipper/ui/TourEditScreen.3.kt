/*
 * Each state cell of the tour edit screen gets a pair of functions: one returns its value and one
 * replaces it. The cells cover the form, boats, status, loading, saving, publishing, the three
 * error messages, the toast and the current id. TourEditScreen_load changes state only through
 * these setters: it writes boats, then the form built from the same response, then status, and
 * clears the load error only after all three. Nothing here sets isLoading to true; the load only
 * turns it off.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.BoatProductBoat
import it.selvitro.skipper.data.SkipperApi

// Read and write helpers for the tour edit screen's state cells, and the suspending load
// routine that fetches a tour's details and fills the form, boats, status and error state.

internal fun TourEditScreen_lambda_1(formState: MutableState<TourForm>): TourForm {
    // Reading value inside a composition subscribes that composition to later writes made through
    // TourEditScreen_lambda_2.
    return formState.value;
}

/**
 * This setter is internal, as are TourEditScreen_lambda_1 and TourEditScreen_lambda_23, so other
 * files in the module can use them; the rest are private to this file.
 */
internal fun TourEditScreen_lambda_2(formState: MutableState<TourForm>, form: TourForm) {
    formState.value = form;
}

private fun TourEditScreen_lambda_4(boatsState: MutableState<List<BoatProductBoat>>): List<BoatProductBoat> {
    return boatsState.value;
}

private fun TourEditScreen_lambda_5(boatsState: MutableState<List<BoatProductBoat>>, list: List<BoatProductBoat>) {
    boatsState.value = list;
}

private fun TourEditScreen_lambda_7(statusState: MutableState<String?>): String? {
    return statusState.value;
}

private fun TourEditScreen_lambda_8(statusState: MutableState<String?>, s: String?) {
    statusState.value = s;
}

private fun TourEditScreen_lambda_10(isLoadingState: MutableState<Boolean>): Boolean {
    return isLoadingState.value;
}

private fun TourEditScreen_lambda_11(isLoadingState: MutableState<Boolean>, z: Boolean) {
    isLoadingState.value = z;
}

private fun TourEditScreen_lambda_13(loadErrorState: MutableState<String?>): String? {
    return loadErrorState.value;
}

private fun TourEditScreen_lambda_14(loadErrorState: MutableState<String?>, s: String?) {
    loadErrorState.value = s;
}

private fun TourEditScreen_lambda_16(isSavingState: MutableState<Boolean>): Boolean {
    return isSavingState.value;
}

private fun TourEditScreen_lambda_17(isSavingState: MutableState<Boolean>, z: Boolean) {
    isSavingState.value = z;
}

private fun TourEditScreen_lambda_19(isPublishingState: MutableState<Boolean>): Boolean {
    return isPublishingState.value;
}

private fun TourEditScreen_lambda_20(isPublishingState: MutableState<Boolean>, z: Boolean) {
    isPublishingState.value = z;
}

private fun TourEditScreen_lambda_22(saveErrorState: MutableState<String?>): String? {
    return saveErrorState.value;
}

internal fun TourEditScreen_lambda_23(saveErrorState: MutableState<String?>, s: String?) {
    saveErrorState.value = s;
}

private fun TourEditScreen_lambda_25(publishErrorState: MutableState<String?>): String? {
    return publishErrorState.value;
}

private fun TourEditScreen_lambda_26(publishErrorState: MutableState<String?>, s: String?) {
    publishErrorState.value = s;
}

private fun TourEditScreen_lambda_28(toastState: MutableState<BkToastData?>): BkToastData? {
    return toastState.value;
}

private fun TourEditScreen_lambda_29(toastState: MutableState<BkToastData?>, data: BkToastData?) {
    toastState.value = data;
}

private fun TourEditScreen_lambda_31(currentIdState: MutableState<String?>): String? {
    return currentIdState.value;
}

private fun TourEditScreen_lambda_32(currentIdState: MutableState<String?>, s: String?) {
    currentIdState.value = s;
}

/**
 * This is a suspend function, so it must run inside a coroutine. It returns nothing and reports
 * its outcome only by writing into the state cells passed in.
 */
private suspend fun TourEditScreen_load(
    api: SkipperApi,
    boats: MutableState<List<BoatProductBoat>>,
    form: MutableState<TourForm>,
    status: MutableState<String?>,
    loadError: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    id: String?
) {
    try {
        // A missing id loads the template for a new tour
        val res = api.productDetail(id ?: "new");
        TourEditScreen_lambda_5(boats, res.boats);
        // The form gets only the boat ids mapped from res.boats, so boats with ids b1 and b2 give
        // the list [b1, b2].
        TourEditScreen_lambda_2(form, tourFormFrom(res.product, res.prices, res.boats.map { it.id }));
        // The safe call leaves status null when the response has no product.
        TourEditScreen_lambda_8(status, res.product?.status);
        // Clearing the error last means that a message left by an earlier failed load disappears
        // once a load succeeds.
        TourEditScreen_lambda_14(loadError, null);
    } catch (e: Exception) {
        // On failure, boats, form and status keep their previous values. An exception with a null
        // message shows the fixed fallback text.
        TourEditScreen_lambda_14(loadError, e.message ?: "Errore di caricamento.");
    }
    // This sits outside the try, so isLoading ends false after both a success and a caught
    // exception.
    TourEditScreen_lambda_11(isLoading, false);
}
