/*
 * Toggleable categories with Italian display strings; key links each constant to its entry in
 * DirectBookingSettings.enabled.
 */
package it.selvitro.skipper.data

/**
 * Direct-booking categories that can be toggled independently.
 */
enum class DirectVertical(
    val key: String,          // key in the enabled object
    val title: String,
    val subject: String,
    val withArticle: String,
) {
    Boat(key = "boat", title = "Barche", subject = "le tue barche", withArticle = "le barche"),
    Tour(key = "tour", title = "Tour in barca", subject = "i tuoi tour in barca", withArticle = "i tour in barca"),
}
