package com.maven.mavenflip.model

import java.io.Serializable

/** An entry of an edition's table of contents; page is its pager position. */
class Index(val titulo: String, val page: Int) : Serializable
