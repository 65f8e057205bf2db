package com.maven.mavenflip.model

import java.io.Serializable

/** A box on a page that opens href. */
class Link(val x: Float, val y: Float, val width: Float, val height: Float, val href: String) : Serializable
