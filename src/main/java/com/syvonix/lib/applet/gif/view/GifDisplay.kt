package com.syvonix.lib.applet.gif.view

/**
 * Declares no members; GifImageView implements it.
 */
interface GifDisplay
