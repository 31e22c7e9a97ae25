/*
 * Result callback for a NavigateTask's event: it ignores the Boolean and dispatches the task's
 * action through the container's dispatcher, if there is one.
 */
package com.syvonix.lib.applet.main

internal class ApiResultLambda(private val task: NavigateTask) : (Boolean) -> Unit {

    override fun invoke(result: Boolean) {
        task.container.apiDispatcher?.run {
            dispatch(task.callback, task.action, task.params, task.container.pageId)
        }
    }
}
