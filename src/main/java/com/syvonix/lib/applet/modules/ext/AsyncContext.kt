package com.syvonix.lib.applet.modules.ext

import java.lang.ref.WeakReference

/**
 * What a task started for [weakRef]'s owner receives: the owner, held weakly so the task does not
 * keep it alive.
 */
class AsyncContext<T>(val weakRef: WeakReference<T>)
