package org.talvinor.android

import android.content.Context
import org.talvinor.core.ContextModel
import org.talvinor.core.Dawg
import org.talvinor.core.SpellChecker

/**
 * Process-wide holder for the spell checker.
 *
 * The dictionary is built exactly once and then shared rather than being reloaded per view.
 */
object Engine {

    /**
     * Volatile lets the unlocked first read in get see a checker only after build has finished it.
     */
    @Volatile
    private var checker: SpellChecker? = null

    /** Time the engine took to load the dictionary, in milliseconds. */
    @Volatile
    var loadMillis: Long = 0
        private set

    /** Size of the loaded context model, or 0 when none could be loaded. */
    @Volatile
    var contextSets: Int = 0
        private set

    /**
     * Returns the shared [SpellChecker], creating it on first call. Safe to call from any thread
     * but will block briefly during the first load.
     */
    fun get(context: Context): SpellChecker =
        checker ?: synchronized(this) {
            // Second check under the lock, so two threads racing past the first read build only
            // once. If build throws, checker stays null and the next call tries again.
            checker ?: build(context.applicationContext).also { checker = it }
        }

    /**
     * The application context is passed in, so the shared object never holds on to an activity.
     */
    private fun build(context: Context): SpellChecker {
        val start = System.currentTimeMillis()
        val blob = context.assets.open("talvinor.dawg").use { it.readBytes() }
        val dawg = Dawg.load(blob)

        // The context model is optional: if it cannot be loaded the checker runs without it.
        val model = runCatching {
            val json = context.assets.open("context.json").use { it.readBytes() }
                .toString(Charsets.UTF_8)
            ContextModel.load(json)
        }.getOrNull()
        contextSets = model?.size ?: 0

        // The time covers both the dictionary and the context model load.
        loadMillis = System.currentTimeMillis() - start
        return SpellChecker(dawg, model)
    }
}
