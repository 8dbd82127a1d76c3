package com.norreto.app

/**
 * JavaScript the native shell evaluates in the page context.
 */
object Js {
    /**
     * The page's own theme as set on `html[data-theme]`, or an empty string when unset.
     */
    const val THEME = "(function(){var d=document.documentElement;return (d&&d.dataset&&d.dataset.theme)||'';})()"

    /**
     * Publishes safe-area insets as the `--safe-*` CSS variables and a `rumbo-insets` event.
     * Values are rounded to two decimals; non-finite or non-positive values become zero.
     */
    fun insets(top: Double, right: Double, bottom: Double, left: Double): String {
        // For example, 24.456 becomes "24.46", while -3 or NaN becomes "0.0". Only a Double's text
        // reaches the script.
        fun px(value: Double): String =
            if (value.isFinite() && value > 0.0) {
                (Math.round(value * 100.0) / 100.0).toString()
            } else {
                0.0.toString()
            }
        // Each value appears twice, once as a CSS length with "px" and once as a bare number in
        // the event detail.
        val t = px(top); val r = px(right); val b = px(bottom); val l = px(left)
        return "(function(){var d=document.documentElement;if(!d)return 'absent';" +
            "var s=d.style;" +
            "s.setProperty('--safe-t','${t}px');" +
            "s.setProperty('--safe-r','${r}px');" +
            "s.setProperty('--safe-b','${b}px');" +
            "s.setProperty('--safe-l','${l}px');" +
            "try{window.dispatchEvent(new CustomEvent('rumbo-insets',{detail:{top:$t,right:$r,bottom:$b,left:$l}}));}catch(e){}" +
            "return 'called';})()"
    }

    /** Asks the page's `onBack` handler whether it consumed the back press; answers 'handled' or 'no'. */
    const val BACK = "(function(){try{var n=window.rumboNative;if(n&&typeof n.onBack==='function'){var r=n.onBack();return (r===true||r==='handled')?'handled':'no';}}catch(e){}return 'no';})()"

    /**
     * This is one letter followed by up to 40 letters or digits. The method name is spliced
     * unquoted into the script.
     */
    private val NAME = Regex("[A-Za-z][A-Za-z0-9]{0,40}")

    /**
     * Calls [method] on `window.rumboNative` if the page defined it, passing [args] as raw
     * argument text joined with commas. [method] must be a plain identifier.
     * The script answers 'called', 'absent' or 'error'.
     */
    fun call(method: String, vararg args: String): String {
        // Any other name throws IllegalArgumentException before a script is built.
        require(NAME.matches(method)) { "not a callback name" }
        // The args are inserted as they are, with no escaping, so each one must already be valid
        // JavaScript expression text.
        return "(function(){try{var n=window.rumboNative;if(n&&typeof n.$method==='function'){n.$method(${args.joinToString(",")});return 'called';}return 'absent';}catch(e){return 'error';}})()"
    }

    /** Whether the evaluation result, as JSON text, reports the callback as called or handled. */
    fun wasCalled(result: String?): Boolean = result == "\"called\""
    /**
     * evaluateJavascript reports results JSON-encoded, so the string 'handled' arrives wrapped in
     * double quotes.
     */
    fun handled(result: String?): Boolean = result == "\"handled\""
}
