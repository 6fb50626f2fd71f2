/*
 * Holds the editable state of a price-list grid of departure, destination and duration cells,
 * built from a ListinoResponse and later turned back into cells to send. The secondary constructor
 * seeds the text, active-row and visibility sets from the response. The UI then changes them
 * through setRow, setNetText and the visibility methods. Validation, canSave, cellsToSend and the
 * on-sale counts all read the same sets. Cells that were never edited keep their original net.
 * Edited cells use whatever parseNet makes of their text.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.CatalogItem
import it.selvitro.skipper.data.ListinoCell
import it.selvitro.skipper.data.ListinoResponse
import java.util.Locale

/**
 * Stato del modulo "Informazioni di vendita", separato dal Composable.
 *
 * Regole principali:
 *  - righe già presenti o edite dall'utente che rientrano a zero → inviate
 *    esplicitamente come `{active: false}`, invece di sparire in silenzio;
 *  - righe attivate senza alcun importo → bloccano il salvataggio;
 *  - importi malformati → bloccano il salvataggio.
 */
internal class ListinoFormState private constructor(
    departures: List<CatalogItem>,
    destinations: List<CatalogItem>,
    private val original: List<ListinoCell>,
    private val texts: MutableMap<ListinoCellKey, String>,
    private val rowsOn: MutableSet<ListinoRowKey>,
    /** Righe sulle quali l'utente è intervenuto nella sessione corrente. */
    private val touched: MutableSet<ListinoRowKey>,
    /** Singole celle edite alla tastiera: per queste vale il testo inserito. */
    private val edited: MutableSet<ListinoCellKey>,
    private val originalByKey: Map<ListinoCellKey, ListinoCell>,
    /** Partenze esplicitamente mostrate. */
    private val visible: MutableSet<String>,
    /** Partenze con espansione esplicita. */
    private val open: MutableSet<String>,
) {

    /**
     * Replaced only by insertProposed and updateCatalog, so the Composable can read it but never
     * assign it.
     */
    var departures: List<CatalogItem> = departures
        private set
    var destinations: List<CatalogItem> = destinations
        private set

    constructor(response: ListinoResponse) : this(
        response.departures,
        response.destinations,
        response.cells,
        mutableMapOf(),
        mutableSetOf(),
        mutableSetOf(),
        mutableSetOf(),
        buildMap { response.cells.forEach { putIfAbsent(ListinoCellKey(it), it) } },
        mutableSetOf(),
        mutableSetOf(),
    ) {
        // Each cell's net is turned into text with formatNet, so a value read back through
        // parseNet matches the original. A cell with a null net gets no text, and netText returns
        // "" for it.
        response.cells.forEach { cell ->
            val key = ListinoCellKey(cell)
            cell.net?.let { texts[key] = formatNet(it) }
            if (cell.active) rowsOn += key.row
        }
        // Departures marked rejected start hidden even when they have cells.
        val hidden = response.departures.filter { it.isRejected }.map { it.id }.toSet()
        visible += response.cells.map { it.departureId }.toSet() - hidden
        // Only departures that have at least one active cell start expanded.
        open += response.cells.filter { it.active }.map { it.departureId }
    }

    /**
     * Builds fresh mutable collections so that edits on the copy never reach this instance.
     * original and originalByKey are passed as the same references.
     */
    fun copy(): ListinoFormState = ListinoFormState(
        departures, destinations, original, texts.toMutableMap(),
        rowsOn.toMutableSet(), touched.toMutableSet(),
        edited.toMutableSet(), originalByKey,
        visible.toMutableSet(), open.toMutableSet(),
    )

    /** Catalogo ordinato per stato: approvate, in approvazione, le altre. */
    val departureChips: List<CatalogItem> get() = ordered(departures)
    val destinationRows: List<CatalogItem> get() = ordered(destinations)

    val visibleDepartures: Set<String> get() = visible
    val expanded: Set<String> get() = open
    val visibleDepartureItems: List<CatalogItem>
        get() = departureChips.filter { it.id in visible }

    fun insertProposed(id: String, name: String, isDeparture: Boolean) {
        val proposed = CatalogItem(id, id, name, "pending", null, false)
        if (isDeparture) {
            // An item whose id is already in the list is never added twice.
            if (departures.none { it.id == id }) departures = departures + proposed
        } else if (destinations.none { it.id == id }) {
            destinations = destinations + proposed
        }
    }

    fun updateCatalog(departures: List<CatalogItem>, destinations: List<CatalogItem>) {
        this.departures = departures
        this.destinations = destinations
    }

    fun toggleDeparture(id: String) {
        // Hiding removes the id only from visible and leaves it in open, while showing always adds
        // it to both.
        if (id in visible) visible -= id else showDeparture(id)
    }

    fun showDeparture(id: String) {
        visible += id
        open += id
    }
    fun expand(id: String) { open += id }

    /** Conserva la geometria UI quando il catalogo cambia senza azione utente. */
    fun keepLayout(previous: ListinoFormState) {
        // Only takes the union, so a departure visible here or in previous stays visible; nothing
        // is ever hidden this way.
        visible += previous.visible
        open += previous.open
    }

    fun isRowOn(row: ListinoRowKey): Boolean = row in rowsOn

    fun setRow(row: ListinoRowKey, on: Boolean) {
        // The row counts as touched even if its on/off state does not change, so hasEdits turns
        // true and cellsToSend recomputes the row.
        touched += row
        if (on) rowsOn += row else rowsOn -= row
    }

    fun netText(key: ListinoCellKey): String = texts[key] ?: ""

    fun setNetText(text: String, key: ListinoCellKey) {
        touched += key.row
        edited += key
        texts[key] = text
        // Scrivere un importo positivo attiva la riga.
        val parsed = parseNet(text)
        // Zero, blank or malformed text never switches the row off; only setRow does that.
        if (parsed != null && parsed > 0) rowsOn += key.row
    }

    fun isRowInvalid(row: ListinoRowKey): Boolean =
        row.durations.any { isTextInvalid(ListinoCellKey(row, it)) } || isRowWithoutPrice(row)

    fun isFieldInvalid(key: ListinoCellKey): Boolean = isTextInvalid(key) || isRowWithoutPrice(key.row)

    /** Riga attiva ma senza la benché minima traccia di prezzo: non salva. */
    private fun isRowWithoutPrice(row: ListinoRowKey): Boolean {
        // Rows that are switched off never block saving, whatever their texts hold.
        if (row !in rowsOn) return false
        // Un prezzo ancora nel campo salva la riga.
        if (row.durations.any { (net(ListinoCellKey(row, it)) ?: 0.0) > 0 }) return false
        // Conta anche un prezzo attivo salvato su una durata non più in griglia.
        if (original.any {
                // For example, a saved active cell with net 50 on a duration no longer in
                // row.durations keeps the row saveable.
                ListinoCellKey(it).row == row && it.durationKey !in row.durations && it.active && (it.net ?: 0.0) > 0
            }) return false
        // Nessun prezzo: la riga attiva non può essere salvata.
        return true
    }

    private fun isTextInvalid(key: ListinoCellKey): Boolean =
        key in edited && (texts[key] ?: "").isNotBlank() && parseNet(texts[key]!!) == null

    /**
     * Edited cells use their parsed text, so blank or malformed text gives null here even when the
     * original had a price.
     */
    private fun net(key: ListinoCellKey): Double? = when {
        key in edited -> parseNet(texts[key] ?: "")
        else -> originalByKey[key]?.net
    }

    val hasEdits: Boolean get() = touched.isNotEmpty()

    /**
     * Active rows without a price block saving only while their departure is visible.
     */
    val canSave: Boolean
        get() = edited.none { isTextInvalid(it) } &&
            rowsOn.none { it.departureId in visible && isRowWithoutPrice(it) }

    /**
     * Ogni riga esistente nel payload è inviata
     * (attiva → importi correnti, inattiva → {active:false});
     * le righe nuove nascono solo se attive o con importo valido.
     */
    fun cellsToSend(): List<ListinoCell> {
        val out = mutableListOf<ListinoCell>()
        val emitted = mutableSetOf<ListinoCellKey>()
        original.forEach { cell ->
            val key = ListinoCellKey(cell)
            // A repeated key in original is sent only once, as its first occurrence.
            if (!emitted.add(key)) return@forEach
            out += when {
                // Untouched rows are sent exactly as received.
                key.row !in touched -> cell
                key.durationKey in key.row.durations -> recomputed(key)
                // For a touched row, a cell whose duration left the grid is kept unchanged if the
                // row is on, or sent with active=false if it is off.
                key.row in rowsOn -> cell
                else -> cell.copy(active = false)
            }
        }
        // Sorted so new cells come out in a fixed order; a null destination sorts as "".
        touched.sortedWith(compareBy({ it.departureId }, { it.destinationId ?: "" })).forEach { row ->
            row.durations.forEach { duration ->
                val key = ListinoCellKey(row, duration)
                if (key in emitted) return@forEach
                val cell = recomputed(key)
                // New cells are sent only if active or carrying a net. Text "abc" gives net null
                // and active false, so nothing is sent; text "0" gives net 0.0 and is sent as
                // inactive.
                if (cell.active || cell.net != null) out += cell
            }
        }
        return out
    }

    private fun recomputed(key: ListinoCellKey): ListinoCell {
        // The cell is active only if its row is on and the value is above zero.
        val value = net(key)
        return ListinoCell(key.row.departureId, key.row.destinationId,
            key.durationKey, active = key.row in rowsOn && (value ?: 0.0) > 0, net = value)
    }

    /** Numero di righe in vendita per la partenza indicata. */
    fun onSale(departureId: String): Int = sellableRows().count { it.departureId == departureId }
    val onSaleTotal: Int get() = sellableRows().size

    /**
     * Built from cellsToSend, so unsaved edits already count; a cell with a null destinationId
     * passes the destination check.
     */
    private fun sellableRows(): Set<ListinoRowKey> {
        val dep = departures.filter { it.isApproved }.map { it.id }.toSet()
        val dst = destinations.filter { it.isApproved }.map { it.id }.toSet()
        return cellsToSend()
            .filter {
                it.active && (it.net ?: 0.0) > 0 &&
                    it.departureId in dep && (it.destinationId?.let(dst::contains) ?: true)
            }
            .map { ListinoCellKey(it).row }.toSet()
    }

    companion object {
        /**
         * sortedBy is stable, so items keep their incoming order within each group.
         */
        private fun ordered(items: List<CatalogItem>): List<CatalogItem> =
            items.sortedBy { when { it.isApproved -> 0; it.isPending -> 1; else -> 2 } }

        /**
         * Matches 1 to 3 digits followed by dot-separated groups of exactly three, such as "1.239"
         * or "12.345.678".
         */
        private val THOUSANDS = Regex("""^\d{1,3}(\.\d{3})+$""")
        /**
         * Plain digits with an optional dot fraction, or a leading dot such as ".5". A minus sign
         * or an exponent is rejected here.
         */
        private val NUMBER = Regex("""^(\d+(\.\d*)?|\.\d+)$""")

        /**
         * Interpreta l'input della tabella: separatore italiano (virgola),
         * separatore inglese (punto) e raggruppamento delle migliaia
         * ("1.239", "1.239,50") si appoggiano alla tastiera a qualunque
         * locale. null = input non valido.
         */
        fun parseNet(raw: String): Double? {
            // Ordinary, no-break and thin spaces are all dropped, so "1 239,50" is read as
            // "1239,50".
            var s = raw.filterNot {
                it.isWhitespace() || it == '\u00A0' || it == '\u202F' || it == '\u2009'
            }
            if (s.startsWith('+')) s = s.drop(1)
            if (s.isEmpty()) return null
            s = when {
                ',' in s -> {
                    val parts = s.split(',')
                    // More than one comma is rejected.
                    if (parts.size != 2) return null
                    val (whole, decimals) = parts
                    // Sinistra della virgola: solo intero o raggruppato a migliaia.
                    if ('.' in whole && !THOUSANDS.matches(whole)) return null
                    // "1,239" è ambiguo (migliaia o decimali): rifiutato.
                    if ('.' !in whole && decimals.length == 3 && decimals.all(Char::isDigit)) return null
                    // "1.239,50" gives whole "1.239" and decimals "50", which becomes "1239.50"
                    // and then 1239.5. "1,23" becomes 1.23.
                    whole.replace(".", "") + "." + decimals
                }
                // Without a comma, "1.239" becomes 1239, while "1.23" does not match and stays
                // 1.23.
                THOUSANDS.matches(s) -> s.replace(".", "")
                else -> s
            }
            if (!NUMBER.matches(s)) return null
            val value = s.toDoubleOrNull() ?: return null
            // Only finite values that are zero or more are returned; zero itself is valid here.
            return value.takeIf { it.isFinite() && it >= 0 }
        }

        fun formatNet(v: Double): String {
            // Whole values are written without decimals, so 12.0 becomes "12".
            if (v == kotlin.math.round(v)) return "${v.toLong()}"
            // Rounded to two decimals, with one trailing zero dropped and a comma as the
            // separator, so 1239.5 becomes "1239.50", then "1239.5", then "1239,5".
            var s = "%.2f".format(Locale.US, v)
            if (s.endsWith("0")) s = s.dropLast(1)
            return s.replace('.', ',')
        }
    }
}
