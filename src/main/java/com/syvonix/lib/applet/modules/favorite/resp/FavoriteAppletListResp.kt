package com.syvonix.lib.applet.modules.favorite.resp

/** One page of a user's favourite applets. */
data class FavoriteAppletListResp(
    val list: List<Item>?
) {
    /** A favourite applet of the list. */
    data class Item(val appId: String)
}
