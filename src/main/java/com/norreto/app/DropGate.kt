package com.norreto.app

/**
 * "Latest-call-wins" per kind. A caller takes a [ticket] before starting asynchronous work; a
 * later [drop] of the same kind supersedes it, and the earlier work can then check [wanted] or
 * use [ifWanted] so that a stale answer does not act on the app as it stands now.
 *
 * All ordering is held under one lock.
 */
class DropGate {
    /**
     * An absent kind counts as generation 0, so a ticket taken before any drop stays current until
     * the first drop.
     */
    private val gen = HashMap<String, Int>()

    @Synchronized
    fun ticket(kind: String): Int = gen[kind] ?: 0

    /**
     * [then] runs INSIDE the lock, after the generation is bumped — for work that must finish
     * before the next drop can be claimed and acted on.
     */
    @Synchronized
    fun drop(kind: String, then: () -> Unit = {}) {
        gen[kind] = (gen[kind] ?: 0) + 1
        // The lock is still held here, so another thread's ticket, wanted or ifWanted call waits
        // until this returns.
        then()
    }

    @Synchronized
    fun wanted(kind: String, ticket: Int): Boolean = (gen[kind] ?: 0) == ticket

    /**
     * Runs [block] only while [ticket] is still current — atomically, under the same lock [drop]
     * takes, so no drop can land between the check and the block.
     */
    @Synchronized
    fun <T> ifWanted(kind: String, ticket: Int, block: () -> T): T? =
        if ((gen[kind] ?: 0) == ticket) block() else null
}
