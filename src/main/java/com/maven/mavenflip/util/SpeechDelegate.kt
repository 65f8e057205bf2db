package com.maven.mavenflip.util

/** What SpeechUtil reports; it may call from the engine's threads. */
interface SpeechDelegate {
    fun error()
    fun done()
    fun started()
    fun finalized()
}
