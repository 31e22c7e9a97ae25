package com.syvonix.lib.applet.media.video

/** What a player is set up with. */
class PlayerEnv
