/*
 * Tracks edits to a voucher's operator fields and turns them into a PATCH body. from() starts
 * fields at the loaded snapshot, and each edit yields a copy with new fields. isChanged compares
 * against baseline, while patch compares against loaded and keeps only editable keys, so the two
 * can disagree. hasEdits, reset and patchJson all build on that comparison against loaded.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.OperatorVoucherFields
import it.selvitro.skipper.data.VoucherState
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Receipt-rectification form: the field values being edited, the snapshot they were loaded
 * from, the operator's baseline (for the "changed" marks) and the set of editable keys.
 * Built from [VoucherState]; [from] always starts from the loaded snapshot.
 */
data class VoucherFormState(
    val loaded: OperatorVoucherFields,
    val baseline: OperatorVoucherFields,
    val editable: Set<String>,
    val fields: OperatorVoucherFields = loaded,
) {
    /** Changed relative to the operator's baseline value (the "changed" mark). */
    fun isChanged(key: String): Boolean = !fields.same(key, baseline)

    /**
     * This gates patch, so a differing key that is absent from editable is dropped.
     */
    fun canEdit(key: String): Boolean = key in editable

    /**
     * The patch: edits of editable fields only, against the loaded snapshot. Non-editable
     * keys are never sent.
     */
    fun patch(): Map<String, Any?> = buildMap {
        // The map follows KEYS order. For example, a key edited back to its loaded value is
        // omitted, even if it still differs from baseline.
        OperatorVoucherFields.KEYS.forEach { key ->
            if (canEdit(key) && !fields.same(key, loaded)) put(key, fields.jsonValue(key))
        }
    }

    /**
     * This is recomputed on every read and is false whenever fields match loaded on all editable
     * keys.
     */
    val hasEdits: Boolean get() = patch().isNotEmpty()

    /** Back to the loaded snapshot (no local edits survive). */
    fun reset(): VoucherFormState = copy(fields = loaded)

    /** The PATCH body: `{ fields, baseVersion }`. */
    fun patchJson(baseVersion: Int): String = buildJsonObject {
        put(
            "fields",
            buildJsonObject {
                patch().forEach { (key, value) ->
                    put(
                        key,
                        when (value) {
                            // A null value becomes JSON null, so the key is still sent.
                            // Unrecognised types fall back to their string form.
                            null -> JsonNull
                            is Boolean -> JsonPrimitive(value)
                            is Number -> JsonPrimitive(value)
                            else -> JsonPrimitive(value.toString())
                        },
                    )
                }
            },
        )
        put("baseVersion", JsonPrimitive(baseVersion))
    }.toString()

    companion object {
        /** A fresh editor over the loaded snapshot. */
        fun from(state: VoucherState): VoucherFormState = VoucherFormState(
            loaded = state.voucher.fields,
            baseline = state.voucher.baseline,
            editable = state.voucher.editable.toSet(),
        )
    }
}
