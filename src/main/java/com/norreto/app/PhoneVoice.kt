/*
 * Wraps TextToSpeech so callers can speak at any time. Before the engine reports ready, only the
 * newest line is kept in waiting and spoken on init; afterwards each line flushes the queue.
 * shutdown clears ready, so later speak calls only store the line.
 */
package com.norreto.app

import android.content.Context
import android.speech.tts.TextToSpeech

/**
 * The guidance voice, on Android's TextToSpeech. A new line replaces the one being spoken; a line
 * asked for before the engine is ready waits for it.
 */
class PhoneVoice(context: Context) : TextToSpeech.OnInitListener {

    private var ready = false

    /** The latest line asked for before the engine was ready. */
    private var waiting: String? = null

    /**
     * Declared after ready and waiting, so both are initialized before the engine can call onInit.
     */
    private val tts = TextToSpeech(context, this)

    override fun onInit(status: Int) {
        // After a failed init ready stays false, and new lines only replace waiting.
        if (status != TextToSpeech.SUCCESS) return
        ready = true
        waiting?.let(::say)
        waiting = null
    }

    /** Speaks [text] in place of the current line; an empty line speaks nothing. */
    fun speak(text: String) {
        if (text.isBlank()) return
        if (ready) say(text) else waiting = text
    }

    fun stop() {
        waiting = null
        if (ready) tts.stop()
    }

    /** Releases the engine; the voice says nothing after this. */
    fun shutdown() {
        waiting = null
        ready = false
        tts.shutdown()
    }

    private fun say(text: String) {
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE)
    }

    private companion object {
        const val UTTERANCE = "rumbo-guide"
    }
}
