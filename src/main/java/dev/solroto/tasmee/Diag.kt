/*
 * Holds diagnostic values in volatile fields that other code writes directly, and copyFrom pulls
 * the ayah-end counters and the decision log from a TrackingCore. snapshot formats all of it as
 * one multi-line text. reset clears only the checker, jump and alert counters, so build, tracker,
 * level and the copied ayah-end data stay as they were.
 */
package dev.solroto.tasmee

/**
 * Live diagnostics, kept in-process. [snapshot] renders everything as plain text.
 */
object Diag {
    @Volatile var build: String = "—"
    @Volatile var checkerSupported: String = "—"
    @Volatile var checkerUnsupported: String = "—"
    @Volatile var checkerSeen: Int = 0               // checker events seen so far
    @Volatile var checkerLastState: String = "—"
    @Volatile var checkerLastKind: String = "—"
    @Volatile var trackerState: String = "—"
    @Volatile var lastPosition: String = "—"
    @Volatile var jumpsDetected: Int = 0
    @Volatile var alertsRaised: Int = 0
    @Volatile var lastAlertKind: String = "—"
    @Volatile var levelDb: Double = -120.0           // input level in dB
    @Volatile var ayahEnd: String = "—"              // last note from the ayah-end detector
    @Volatile var ayahEndCounts: String = "—"
    @Volatile var trackingLog: List<String> = emptyList()   // decision lines, from TrackingCore

    fun copyFrom(core: TrackingCore) {
        val e = core.ayahEnd
        ayahEnd = e.lastNote
        ayahEndCounts = "arms=${e.arms} silence=${e.firesBySilence} wait=${e.firesByWait} " +
            "kept=${e.swallowed} stopBeforeLast=${e.stopsBeforeLastWord} noSignal=${e.noSignalChunks}"
        // toList takes a copy, so later changes to the core's log don't show here until copyFrom
        // runs again.
        trackingLog = core.log.toList()
    }

    /** Plain text for the clipboard, everything needed to diagnose in one paste. */
    fun snapshot(): String = buildString {
        appendLine("build=$build")
        appendLine("text=${Quran.shownStatus}")
        appendLine("settings: autoNext=${Settings.autoAdvance.value} alert=${Settings.alertEnabled.value}/${Settings.alertSeconds.value}s scope=${Settings.scopeToSurah.value}")
        appendLine("supported=$checkerSupported")
        appendLine("unsupported=$checkerUnsupported")
        appendLine("checkerEvents=$checkerSeen last=$checkerLastState/$checkerLastKind")
        appendLine("jumpsDetected=$jumpsDetected")
        appendLine("alerts=$alertsRaised last=$lastAlertKind")
        // Prints one decimal in the default locale, so the initial -120.0 reads "-120.0dB".
        appendLine("level=${"%.1f".format(levelDb)}dB $ayahEndCounts")
        appendLine("end=$ayahEnd")
        append("tracker=$trackerState at=$lastPosition")
        // The last fixed line has no trailing newline, so each log line is prefixed with one and
        // the text never ends with a newline.
        trackingLog.forEach { append('\n').append(it) }
    }

    fun reset() {
        checkerSeen = 0; checkerLastState = "—"; checkerLastKind = "—"
        jumpsDetected = 0; alertsRaised = 0; lastAlertKind = "—"
    }
}
