package com.maven.mavenflip.model

/** An edition's pages and indexes as the server gives them. */
class IssueFull(val pages: List<Page>, val indexes: List<Index>)
