package it.selvitro.core.model

import kotlinx.serialization.Serializable

/**
 * Lista di card nella forma `{ "services": [...] }`.
 */
@Serializable
data class ServicesResponse(
    val services: List<ServiceCard>,
)
