/*
 * Drives MainActivity under Robolectric. Each test changes the editor text and pumps the main
 * looper until the status line shows the expected result, then inspects the colour spans, the
 * dialog that a tap on a word opens, or the settings launch. The activity is created and resumed
 * but never idled at construction, so the first check starts only once waitUntil advances the
 * looper. The status text is the point where tests synchronise: typeAndWait clears it so a stale
 * status cannot end the wait, and pick waits for the no-errors status of the recheck.
 */
package org.talvinor.android

import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    // Not yet idled, so the first check has not started.
    private val activity = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().get()
    private val editor = activity.findViewById<EditText>(R.id.editor)
    private val status = activity.findViewById<TextView>(R.id.status)
    /**
     * Every error-count status compared here ends with this text, both in errorsFound and in pick.
     */
    private val contextOn = activity.getString(R.string.context_on)

    /** Runs the main looper, past the 250 ms debounce, until [done] holds; the check itself runs on a real thread. */
    private fun waitUntil(done: () -> Boolean) {
        // This is a 20 s wall-clock deadline, and when it passes, check throws with the current
        // status in its message.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; status is ${status.text}" }
            // Each pass moves the looper clock on by 300 ms, more than the debounce, so one pass
            // fires any pending check. The short sleep gives the checking thread time to post its
            // result.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            Thread.sleep(10)
        }
    }

    /**
     * The count comes as a string because the status shows Bengali digits, such as "২" for two.
     */
    private fun errorsFound(count: String) = activity.getString(R.string.errors_found, count) + contextOn

    private fun typeAndWait(text: String, expectedStatus: String) {
        // Only a check of the new text writes the status again.
        status.text = ""
        editor.setText(text)
        waitUntil { status.text.toString() == expectedStatus }
    }

    /** The editor's spans of [type], by the word each covers. */
    private fun <T : Any> marks(type: Class<T>): Map<String, T> = editor.text.let { t ->
        t.getSpans(0, t.length, type).associateBy { t.substring(t.getSpanStart(it), t.getSpanEnd(it)) }
    }

    /** Taps [word] in the editor and returns the dialog that opens. */
    private fun tap(word: String): AlertDialog {
        // The cursor goes one character into the first occurrence of the word, so the tap lands
        // inside it.
        editor.setSelection(editor.text.indexOf(word) + 1)
        editor.performClick()
        // Looping the main looper here also lets a dialog posted after the tap appear.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * The `!!` fails the test if the dialog has no appcompat title view.
     */
    private fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    private fun AlertDialog.items() = List(listView.adapter.count) { listView.adapter.getItem(it).toString() }

    /** Picks [item] and waits for the recheck of the fixed text. */
    private fun AlertDialog.pick(item: String, fixed: String) {
        // This clicks the row at the item's position in the order the adapter lists it.
        listView.performItemClick(null, items().indexOf(item), 0)
        // The picked word fixes the only error, so the wait ends on the recheck's no-errors
        // status, and only after that is the replaced text compared.
        waitUntil { status.text.toString() == activity.getString(R.string.no_errors) + contextOn }
        assertEquals(fixed, editor.text.toString())
    }

    @Test
    fun opensWithTheEditorAndChecksTheSample() {
        // The launch intent resolved for the package shows that the manifest makes MainActivity
        // the launcher entry.
        val launcher = activity.packageManager.getLaunchIntentForPackage(activity.packageName)!!
        assertEquals(MainActivity::class.java.name, launcher.component!!.className)
        assertNotNull(activity.findViewById<Button>(R.id.enable_system))
        assertEquals(activity.getString(R.string.sample), editor.text.toString())
        // The looper has not run yet, so the first check has not reported and the loading text
        // still shows.
        assertEquals(activity.getString(R.string.loading), status.text.toString())
        // The sample holds one misspelling.
        waitUntil { status.text.toString() != activity.getString(R.string.loading) }
        assertEquals(errorsFound("১"), status.text.toString())
    }

    @Test
    fun typingMarksMisspellingsRedAndContextSlipsBlue() {
        // Two errors are expected here: দীন as a context slip and কারন as a misspelling.
        typeAndWait("আজকের দীন খুব সুন্দর, কিন্তু কারন জানি না।", errorsFound("২"))
        // Going by the test name, the first colour is the blue of the context slip and the second
        // the red of the misspelling.
        assertEquals(mapOf("দীন" to 0xFF1D6FD4.toInt(), "কারন" to 0xFFD93025.toInt()),
            marks(ForegroundColorSpan::class.java).mapValues { it.value.foregroundColor })
        // Each marked word also carries one background span of its own tint.
        assertEquals(mapOf("দীন" to 0xFFE8F0FE.toInt(), "কারন" to 0xFFFDECEA.toInt()),
            marks(BackgroundColorSpan::class.java).mapValues { it.value.backgroundColor })
    }

    @Test
    fun pickingASuggestionReplacesTheMisspelling() {
        typeAndWait("কারন জানি না", errorsFound("১"))
        val dialog = tap("কারন")
        // For a misspelling, the dialog title is the word itself and the best suggestion comes
        // first.
        assertEquals("কারন", dialog.title())
        assertEquals("কারণ", dialog.items().first())
        dialog.pick("কারণ", "কারণ জানি না")
    }

    @Test
    fun contextSlipOffersTheSiblingThatFits() {
        typeAndWait("আজকের দীন খুব সুন্দর", errorsFound("১"))
        val dialog = tap("দীন")
        // A context slip gets a fixed title instead of the word, and it offers only the one
        // sibling word.
        assertEquals(activity.getString(R.string.context_title), dialog.title())
        assertEquals(listOf("দিন"), dialog.items())
        dialog.pick("দিন", "আজকের দিন খুব সুন্দর")
    }

    @Test
    fun addedWordIsNoLongerMarked() {
        typeAndWait("শকাল হলো", errorsFound("২"))
        // The neutral button adds শকাল as a user word. That triggers a recheck which drops the
        // count from two to one and leaves only হলো marked.
        tap("শকাল").getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        waitUntil { status.text.toString() == errorsFound("১") }
        assertEquals(setOf("হলো"), marks(ForegroundColorSpan::class.java).keys)
    }

    @Test
    fun wordWithNoSuggestionsSaysSo() {
        // This word gets no suggestions, so its dialog shows a message instead of a list.
        typeAndWait("ঢঢঢঢঢঢ", errorsFound("১"))
        val dialog = tap("ঢঢঢঢঢঢ")
        assertEquals(activity.getString(R.string.no_suggestions),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun enableSystemOpensInputMethodSettingsOrSaysItCannot() {
        activity.findViewById<Button>(R.id.enable_system).performClick()
        // The first tap starts an activity with the input method settings action.
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // With checkActivities on, the shadow application refuses intents that no activity
        // resolves. The second tap therefore cannot open settings, and the status shows the
        // unavailable text instead.
        shadowOf(activity.application).checkActivities(true)
        activity.findViewById<Button>(R.id.enable_system).performClick()
        assertEquals(activity.getString(R.string.settings_unavailable), status.text.toString())
    }
}
