/*
 * Keeps saved ayah ordinals in memory as a StateFlow and mirrors each change to one JSON string in
 * private SharedPreferences. attach loads and parses the stored array once. Before attach runs,
 * changes still update the flow but are not written, because prefs is null. Each change builds a
 * new list, publishes it, then rewrites the whole array.
 */
package dev.solroto.tasmee

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Saved ayahs the user wants to come back to. Stored as a single JSON array in
 * [android.content.SharedPreferences].
 */
object Bookmarks {
    private const val PREFS = "tasmee"
    private const val KEY = "bookmarks"

    /** One saved ayah, addressed by its ordinal. */
    class Mark(val ordinal: Int, val label: String, val addedAt: Long) {
        /**
         * Looked up on each access, so only the ordinal needs to be stored.
         */
        val ayah: Ayah get() = Quran.at(ordinal)
    }

    private var prefs: SharedPreferences? = null
    private val _all = MutableStateFlow<List<Mark>>(emptyList())

    /** Newest first. */
    val all: StateFlow<List<Mark>> = _all.asStateFlow()

    fun attach(context: Context) {
        // Later calls are ignored, so the stored list is read at most once.
        if (prefs != null) return
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        _all.value = parse(prefs!!.getString(KEY, null))
    }

    private fun parse(raw: String?): List<Mark> {
        if (raw.isNullOrBlank()) return emptyList()
        // Malformed JSON or any entry lacking "o" empties the whole list instead of throwing.
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).map {
                val o = array.getJSONObject(it)
                // A missing label becomes "" and a missing time 0, which sorts that mark last.
                Mark(o.getInt("o"), o.optString("l", ""), o.optLong("t", 0L))
            }.sortedByDescending { it.addedAt }
        }.getOrDefault(emptyList())
    }

    private fun save(list: List<Mark>) {
        // The flow updates first; apply then writes in the background.
        _all.value = list
        val arr = JSONArray()
        for (m in list) arr.put(JSONObject().put("o", m.ordinal).put("l", m.label).put("t", m.addedAt))
        prefs?.edit()?.putString(KEY, arr.toString())?.apply()
    }

    fun add(ordinal: Int, label: String = "") {
        val current = _all.value
        if (current.any { it.ordinal == ordinal }) return // idempotent: an ayah is saved at most once
        // Prepending keeps the newest-first order without sorting again.
        save(listOf(Mark(ordinal, label, System.currentTimeMillis())) + current)
    }

    fun remove(ordinal: Int) = save(_all.value.filterNot { it.ordinal == ordinal })

    fun rename(ordinal: Int, label: String) =
        save(_all.value.map { if (it.ordinal == ordinal) Mark(it.ordinal, label, it.addedAt) else it })

    fun clear() = save(emptyList())

    /** True when [ordinal] is saved. */
    fun has(ordinal: Int): Boolean = _all.value.any { it.ordinal == ordinal }
}
