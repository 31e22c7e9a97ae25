package com.syvonix.lib.applet.model

/** updateTextArea's request (Gson). */
class UpdateTextAreaParams : UpdateParams()
