package com.maven.mavenflip.model

import java.io.Serializable

/**
 * One edition of the magazine. ed names it at the server and on disk; linkshare is the address
 * that share sends, with the page appended.
 */
class Issue(
    val dbId: Int,
    val ed: String,
    val titulo: String?,
    val linkshare: String?
) : Serializable
