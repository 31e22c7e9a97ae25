/*
 * Reads five numbers from the arcTo call's JSON arguments, in order, as floats into an ArcTo
 * value; any missing entry comes through as NaN from optDouble.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import org.json.JSONArray

internal class ArcToProvider(
    private val data: JSONArray
) : () -> Canvas2DContext.ArcTo {

    override fun invoke(): Canvas2DContext.ArcTo {
        return Canvas2DContext.ArcTo(
            data.optDouble(0).toFloat(),
            data.optDouble(1).toFloat(),
            data.optDouble(2).toFloat(),
            data.optDouble(3).toFloat(),
            data.optDouble(4).toFloat()
        )
    }

}
