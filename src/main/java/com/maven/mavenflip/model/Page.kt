package com.maven.mavenflip.model

import java.io.Serializable

/**
 * One page of an edition. pdf is the file name stored for the edition, or its URL online; width and
 * height are the page's size in the units of its links' and videos' boxes. Only favority == 1 marks
 * a favorite.
 */
class Page(
    val pageId: Int,
    val ed: String,
    val cd: String,
    val pdf: String,
    val textURL: String?,
    var textContent: String,
    var favority: Int,
    val width: Float,
    val height: Float,
    val links: List<Link>,
    val videos: List<Video>
) : Serializable
