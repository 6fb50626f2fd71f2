/*
 * A charter link as the operator receives it: the request id and its token.
 */
package it.selvitro.skipper.push

/** Link di conferma di una richiesta charter. */
data class SkipperCharterLink(val id: String, val token: String)
