/*
 * Holds one record row for RecordsAdapter: start and end text plus a duration, where -1 means no
 * duration is displayed.
 */
package de.pelvera.geotracker.activities

class RecordEntry(from: String, to: String, duration: Int) {
    val from: String
    val to: String
    val duration: Int

    init {
        this.from = from
        this.to = to
        this.duration = duration
    }


}
