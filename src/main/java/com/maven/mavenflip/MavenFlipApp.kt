package com.maven.mavenflip

import android.app.Application

/** The application: holds the local data source that the screens read. */
class MavenFlipApp : Application() {
    val datasourcereadonly by lazy { DataSource(this) }
}
