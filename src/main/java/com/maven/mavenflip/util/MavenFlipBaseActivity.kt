package com.maven.mavenflip.util

import androidx.appcompat.app.AppCompatActivity

/** Base of the app's screens: AppCompat, with its action bar. */
open class MavenFlipBaseActivity : AppCompatActivity()
