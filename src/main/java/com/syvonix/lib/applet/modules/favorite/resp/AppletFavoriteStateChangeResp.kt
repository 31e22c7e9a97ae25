package com.syvonix.lib.applet.modules.favorite.resp

/** The server's answer to a favourite add or remove call; its content is not read. */
class AppletFavoriteStateChangeResp
