/*
 * Passes a mini-game frame's launch signals on to the activity's container, and turns the activity
 * to the orientation named in the game's config. An instance is made only through create and is
 * bound to one activity. onGameServiceReady goes to the container's game presenter,
 * applyGameConfig comes before game.js, and onGameJsInjected puts the container in its success
 * state.
 */
package com.syvonix.lib.applet.main

import android.content.pm.ActivityInfo
import com.syvonix.lib.applet.model.GameConfig

/**
 * Carries a mini-game's frame through its launch: the game's service is ready, its config is
 * applied, and its game.js is in.
 */
class HomeController private constructor(private val activity: FinAppHomeActivity) {

    companion object {
        @JvmStatic
        fun create(activity: FinAppHomeActivity): HomeController = HomeController(activity)
    }

    /** The frame's service is ready: the game's config and game.js follow. */
    fun onGameServiceReady() {
        activity.finAppletContainer.getGamePresenter().onGameServiceReady()
    }

    /** game.js is in the frame: the game shows and the loading view goes. */
    fun onGameJsInjected() {
        activity.finAppletContainer.transitionToSuccessState()
    }

    /**
     * Turns the activity to the game's orientation; true when that asks for another one, so that
     * game.js waits for the new layout.
     */
    fun applyGameConfig(gameConfig: GameConfig): Boolean {
        // Any other value, null included, leaves the orientation alone and returns false.
        val orientation = when (gameConfig.deviceOrientation) {
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            else -> return false
        }
        // The activity already has this orientation, so no new layout comes and game.js need not
        // wait.
        if (activity.requestedOrientation == orientation) return false
        activity.requestedOrientation = orientation
        return true
    }
}
