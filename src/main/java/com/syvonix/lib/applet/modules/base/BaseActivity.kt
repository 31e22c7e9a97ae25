package com.syvonix.lib.applet.modules.base

import androidx.appcompat.app.AppCompatActivity

/**
 * The activity the library's API modules are built on.
 */
abstract class BaseActivity : AppCompatActivity()
