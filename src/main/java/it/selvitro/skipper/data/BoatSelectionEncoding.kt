/*
 * Encodes a BoatSelection as a query-string value or a JSON element.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Boats ids join with commas, e.g. 3 and 7 give 3,7.
 */
fun BoatSelection.queryValue(): String = when (this) {
    BoatSelection.All -> "all"
    is BoatSelection.Boats -> ids.joinToString(",")
}

fun BoatSelection.toJson(): JsonElement = when (this) {
    BoatSelection.All -> JsonPrimitive("all")
    is BoatSelection.Boats -> JsonArray(ids.map(::JsonPrimitive))
}
