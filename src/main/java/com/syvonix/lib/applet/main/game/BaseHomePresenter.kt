/*
 * Abstract base for home presenters that builds a HomeController from the activity at construction
 * and leaves every HomeView method to subclasses.
 */
package com.syvonix.lib.applet.main.game

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.HomeController

abstract class BaseHomePresenter(val activity: FinAppHomeActivity) : HomeView {

    /**
     * Built once per presenter, so it is tied to the activity passed in.
     */
    val homeController: HomeController = HomeController.create(activity)

}
