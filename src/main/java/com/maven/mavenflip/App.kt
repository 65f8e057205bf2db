package com.maven.mavenflip

import com.maven.mavenflip.model.Issue

/** What the screens share while the app runs: the issue being read, for the search. */
object App {
    var actualIssue: Issue? = null
}
