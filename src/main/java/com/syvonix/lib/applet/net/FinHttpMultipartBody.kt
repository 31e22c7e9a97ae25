/*
 * Names one file part for a multipart upload, with an optional file name.
 */
package com.syvonix.lib.applet.net

import java.io.File

class FinHttpMultipartBody(val name: String,val fileName: String?, val file: File)
