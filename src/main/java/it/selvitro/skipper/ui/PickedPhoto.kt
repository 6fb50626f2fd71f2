package it.selvitro.skipper.ui

/** Foto locale selezionata, leggibile come JPEG. */
interface PickedPhoto {
    /** Restituisce la foto come JPEG con lato massimo [maxSide] px e qualità [quality]. */
    suspend fun readJpeg(quality: Int, maxSide: Int): PickedJpeg?
}
