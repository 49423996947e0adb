/*
 * Contract for a lock taken by suspending with an owner and released without suspending.
 */
package app.sync

interface Lock {
    suspend fun lock(owner: Any?)
    fun unlock(owner: Any? = null)
    val isLocked: Boolean
}
