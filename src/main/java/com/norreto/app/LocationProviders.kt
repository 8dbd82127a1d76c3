package com.norreto.app

/**
 * Provider policy for the GPS tracking service.
 */
object LocationProviders {
    const val GPS = "gps"
    const val NETWORK = "network"

    /**
     * Allow-listed, priority-ordered providers to subscribe: GPS when fine permission is granted
     * and GPS is present, otherwise NETWORK when present, otherwise none.
     */
    fun choose(
        fine: Boolean,
        present: Set<String>,
    ): List<String> =
        when {
            // GPS needs fine permission. Without it, GPS is skipped even when present.
            fine && GPS in present -> listOf(GPS)
            // NETWORK is also the fallback when fine is granted but GPS is absent.
            NETWORK in present -> listOf(NETWORK)
            else -> emptyList()
        }

    /**
     * Providers to consult for a last-known location: those listening, then GPS and NETWORK,
     * without duplicates.
     */
    fun cached(listening: Collection<String>): List<String> = (listening + GPS + NETWORK).distinct()
}
