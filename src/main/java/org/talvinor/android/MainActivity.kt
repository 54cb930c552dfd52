/*
 * Keeps the editor's spelling highlights in step with its text and lets the user fix flagged
 * words. Every edit calls schedule, which cancels the previous job, waits, runs the shared Engine
 * checker on a background dispatcher, then stores the result in errors, repaints spans and updates
 * the status line on the main thread. Tapping inside a flagged range opens a suggestion dialog,
 * and choosing an item or adding the word triggers an immediate recheck. All coroutines share one
 * scope that is cancelled in onDestroy.
 */
package org.talvinor.android

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.talvinor.core.ErrorReason
import org.talvinor.core.SpellError

/**
 * Editing screen for the Talvinor spell checker.
 *
 * Misspellings in the editor are highlighted and tappable to show suggestions.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var editor: EditText
    private lateinit var status: TextView
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var pending: Job? = null
    /**
     * Last result from schedule; tap handling reads it, so tap offsets are matched against the
     * text as it was when last checked.
     */
    private var errors: List<SpellError> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        editor = findViewById(R.id.editor)
        status = findViewById(R.id.status)

        findViewById<Button>(R.id.enable_system).setOnClickListener {
            runCatching {
                startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
            }.onFailure {
                // Keep the button from crashing when the settings screen is unavailable and say
                // so instead of failing silently.
                status.text = getString(R.string.settings_unavailable)
            }
        }

        editor.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Replacements made through the dialog also fire this, but the schedule call that
                // follows them cancels the resulting delayed job.
                schedule()
            }
        })

        editor.setOnClickListener {
            val pos = editor.selectionStart
            // The range is inclusive of end, so a caret just after the word still hits: with start
            // 4 and end 8, pos 8 matches.
            val hit = errors.firstOrNull { pos in it.start..it.end }
            if (hit != null) showSuggestions(hit)
        }

        status.text = getString(R.string.loading)
        // Zero delay runs the first check at once, which also triggers the dictionary load behind
        // the loading message.
        schedule(delayMs = 0)
    }

    /** Debounced recheck; avoids running on every keystroke and blocking input. */
    private fun schedule(delayMs: Long = 250) {
        // Cancelling interrupts the old job's delay, so only the most recent text is ever checked
        // and painted.
        pending?.cancel()
        pending = scope.launch {
            delay(delayMs)
            val text = editor.text.toString()
            // Checking runs off the main thread so typing is not blocked, including while the
            // first call loads the dictionary.
            val found = withContext(Dispatchers.Default) {
                Engine.get(this@MainActivity).check(text, false)
            }
            errors = found
            paint(found)
            status.text = describe(found.size)
        }
    }

    /** Replace the colour spans to reflect the current error set. */
    private fun paint(found: List<SpellError>) {
        val text = editor.text ?: return
        // All spans of both kinds are removed first, so words that are no longer errors lose their
        // highlight.
        text.getSpans(0, text.length, ForegroundColorSpan::class.java).forEach { text.removeSpan(it) }
        text.getSpans(0, text.length, BackgroundColorSpan::class.java).forEach { text.removeSpan(it) }
        for (e in found) {
            val colour =
                if (e.reason == ErrorReason.CONTEXT) Color.parseColor("#1D6FD4") else Color.parseColor("#D93025")
            // Exclusive bounds stop text typed at either edge of a word from inheriting the
            // highlight.
            text.setSpan(ForegroundColorSpan(colour), e.start, e.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            text.setSpan(
                BackgroundColorSpan(Color.parseColor(if (e.reason == ErrorReason.CONTEXT) "#E8F0FE" else "#FDECEA")),
                e.start,
                e.end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
    }

    /** Offer replacements for the tapped word, or context alternatives for a real-word error. */
    private fun showSuggestions(error: SpellError) {
        scope.launch {
            val sugs = withContext(Dispatchers.Default) {
                // Context errors already carry their alternatives; other errors ask the checker
                // for replacements of the word.
                if (error.reason == ErrorReason.CONTEXT)
                    error.suggestions.map { it.word}
                else
                    Engine.get(this@MainActivity).suggest(error.word).map { it.word }
            }
            val title =
                if (error.reason == ErrorReason.CONTEXT) getString(R.string.context_title)
                else error.word
            if (sugs.isEmpty()) {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle(title)
                    .setMessage(getString(R.string.no_suggestions))
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
                return@launch
            }
            AlertDialog.Builder(this@MainActivity)
                .setTitle(title)
                .setItems(sugs.toTypedArray()) { _, which ->
                    val t = editor.text ?: return@setItems
                    // Offsets come from the last check, and the immediate recheck rebuilds errors
                    // for the changed text.
                    t.replace(error.start, error.end, sugs[which])
                    schedule(delayMs = 0)
                }
                .setNeutralButton(R.string.add_to_dictionary) { _, _ ->
                    // Add the word to the user dictionary and recheck so it is no longer marked.
                    Engine.get(this@MainActivity).addUserWord(error.word)
                    schedule(delayMs = 0)
                }
                .show()
        }
    }

    private fun describe(count: Int): String {
        // Note in the status line whether the context model is loaded.
        val mode = if (Engine.contextSets > 0) getString(R.string.context_on) else ""
        // The mode text is appended directly and is empty when no context model loaded.
        return if (count == 0) getString(R.string.no_errors) + mode
        else getString(R.string.errors_found, bengali(count)) + mode
    }

    private fun bengali(n: Int): String {
        val digits = "০১২৩৪৫৬৭৮৯"
        // Each decimal digit indexes the Bengali digit string, so 42 becomes ৪২; count is a list
        // size, so no minus sign appears.
        return n.toString().map { digits[it - '0'] }.joinToString("")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope's root job stops pending checks and dialogs from touching views
        // after destruction.
        scope.coroutineContext[Job]?.cancel()
    }
}
