/*
 * The JSON format shared by every request and reply of the app: unknown keys are skipped and
 * default values are not encoded, so optional fields that keep their default stay out of bodies.
 */
package it.selvitro.core.model

import kotlinx.serialization.json.Json

/** Formato JSON condiviso da richieste e risposte. */
val bkJson: Json = Json { ignoreUnknownKeys = true }
