/*
 * Holds the operator's business name for the whole process; it stays null until something sets it.
 */
package it.selvitro.skipper.ui

/**
 * Metadati dell'operatore.
 */
object SkipperOperatorInfo {
    @Volatile
    var businessName: String? = null
}
