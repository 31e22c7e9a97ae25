package com.syvonix.lib.applet.utils

/**
 * What a task run in the background is given; the tasks here need nothing of it.
 */
class TaskContext
