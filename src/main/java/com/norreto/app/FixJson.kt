package com.norreto.app

/** JSON text for a position received from Android Location. */
object FixJson {
    /** A fix object; the provider name is cut to 40 characters and `mock` is only written when set. */
    fun of(
        lat: Double,
        lng: Double,
        acc: Float?,
        speed: Float?,
        bearing: Float?,
        alt: Double?,
        t: Long,
        provider: String,
        mock: Boolean,
    ): String =
        JsonText.Obj().num("lat", lat).num("lng", lng).num("acc", acc)
            .num("speed", speed).num("bearing", bearing).num("alt", alt)
            .num("t", t).str("provider", provider.take(40))
            .apply { if (mock) bool("mock", true) }
            .toString()

    /** An error object for the page. */
    fun error(code: String, message: String): String =
        JsonText.Obj().str("code", code).str("message", message).toString()
}
