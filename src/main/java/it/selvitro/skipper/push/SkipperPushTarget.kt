/*
 * Because the interface is sealed, a when over SkipperPushTarget must handle every case listed
 * here. Data objects carry no payload, and data classes carry the identifier or date their screen
 * opens.
 */
package it.selvitro.skipper.push

import it.selvitro.skipper.data.SkipperChatTarget

// Schermate di destinazione per i push.
sealed interface SkipperPushTarget {
    data object Requests : SkipperPushTarget
    data object Fleet : SkipperPushTarget
    data object Calendar : SkipperPushTarget
    data class BoatEdit(val boatId: String) : SkipperPushTarget
    data class Day(val date: String) : SkipperPushTarget
    data object Messages : SkipperPushTarget
    data class Chat(val target: SkipperChatTarget) : SkipperPushTarget
    data class Gara(val jobId: String) : SkipperPushTarget
}
