package com.syvonix.lib.applet.model

/** updateInput's request (Gson). */
class UpdateInputParams : UpdateParams()
