package com.syvonix.lib.applet.model

/**
 * A mini-game's game.json: the orientation the game is played in ("portrait" or "landscape").
 */
class GameConfig(val deviceOrientation: String? = null)
