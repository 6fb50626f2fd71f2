package it.selvitro.core.design

/** Compact floating feedback state. */
data class BkToastData(
    val message: String,
    val tone: BkChipTone = BkChipTone.Ok
)
