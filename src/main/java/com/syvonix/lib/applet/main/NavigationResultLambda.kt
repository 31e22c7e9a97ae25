/*
 * Result callback for a LaunchPageTask's event: it ignores the Boolean and, if there is a
 * dispatcher, dispatches the task's action, params and reload flag.
 */
package com.syvonix.lib.applet.main

internal class NavigationResultLambda(private val task: LaunchPageTask) : (Boolean) -> Unit {

    override fun invoke(result: Boolean) {
        task.container.apiDispatcher?.run {
            dispatch(task.action, task.params, task.reload, task.callback, task.container.pageId)
        }
    }
}
