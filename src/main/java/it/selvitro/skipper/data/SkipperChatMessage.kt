/*
 * One chat bubble as the chat screen draws it, whatever thread it comes from.
 */
package it.selvitro.skipper.data

/** Un messaggio della chat, con etichetta del mittente e stile del fumetto. */
data class SkipperChatMessage(
    val id: String,
    val body: String,
    val mine: Boolean,
    val senderLabel: String?,
    val createdAt: String,
    val style: Style,
) {
    enum class Style { Text, Note, Proposal }
}
