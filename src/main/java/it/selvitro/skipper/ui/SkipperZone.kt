/*
 * The time zone the operator works in: every "today" and "now" of the app is taken there.
 */
package it.selvitro.skipper.ui

import java.time.ZoneId

/** Fuso orario dell'operatore (Italia). */
val SKIPPER_ROME_ZONE: ZoneId = ZoneId.of("Europe/Rome")
