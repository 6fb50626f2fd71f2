package it.selvitro.skipper.ui

/** Sorgenti foto (galleria + camera quando disponibile). */
class PhotoPicker(
    val pickFromGallery: () -> Unit,
    /** null quando non c'è la camera. */
    val takePhoto: (() -> Unit)?,
    val galleryLabel: String = "Scegli dalla galleria",
)
