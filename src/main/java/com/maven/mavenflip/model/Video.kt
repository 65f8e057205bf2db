package com.maven.mavenflip.model

import java.io.Serializable

/** A box on a page that plays the video at href in VideoActivity. */
class Video(
    val dbId: Int,
    val video_id: String?,
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val online: Int,
    val href: String?
) : Serializable
