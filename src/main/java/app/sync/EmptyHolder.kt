/*
 * Wraps any value and prints it as "Empty[value]", for use as a marker state.
 */
package app.sync

class EmptyHolder(val value: Any?) {
    override fun toString() = "Empty[$value]"
}
