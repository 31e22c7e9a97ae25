package com.syvonix.lib.applet.page.input

import android.annotation.SuppressLint
import android.content.Context
import android.widget.EditText

/**
 * The plain edit text under the page's native inputs.
 */
@SuppressLint("AppCompatCustomView")
open class BaseEditText(context: Context) : EditText(context)
