/*
 * Checks that text-to-speech from the page waits for the engine's init and then speaks each line
 * cleaned, flushing the one before. It also checks that stop and activity destroy reach the
 * engine.
 */
package com.norreto.app

import android.speech.tts.TextToSpeech
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageScripts::class])
class VoiceTest {
    @Test
    fun guidanceIsSpokenOnceReadyAndReplaced() {
        val a = Launched()
        a.bridge.speak("Turn left in 200 metres")
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertNull(engine.lastSpokenText)
        // Robolectric never calls onInit itself, so the test reports SUCCESS, and only then is the
        // held line spoken.
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("Turn left in 200 metres", engine.lastSpokenText)

        a.bridge.speak("Keep right\u0007 ")
        assertEquals(listOf("Turn left in 200 metres", "Keep right"), engine.spokenTextList)
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine.queueMode)

        a.bridge.stopSpeaking()
        assertTrue(engine.isStopped)
        // Blank and null text are ignored, which leaves two spoken lines.
        a.bridge.speak(" ")
        a.bridge.speak(null)
        assertEquals(2, engine.spokenTextList.size)

        a.controller.destroy()
        assertTrue(engine.isShutdown)
    }
}
