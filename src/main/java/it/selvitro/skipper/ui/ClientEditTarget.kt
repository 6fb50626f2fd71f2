package it.selvitro.skipper.ui

import it.selvitro.skipper.data.ClientRow

/** Cliente selezionato per la modifica. */
data class ClientEditTarget(val row: ClientRow?)
