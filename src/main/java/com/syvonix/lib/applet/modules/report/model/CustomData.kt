package com.syvonix.lib.applet.modules.report.model

/**
 * The custom_data part of a reported custom event. Nothing in the tree builds one or reads a
 * member of it, so it has no members.
 */
class CustomData
