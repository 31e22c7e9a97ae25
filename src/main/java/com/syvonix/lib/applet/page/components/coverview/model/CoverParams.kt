/*
 * Carries one cover's settings and merges later requests into them, as update copies each non-null
 * top-level field of another instance. Nested Position, Style and Label objects are replaced whole
 * rather than merged field by field. For example, an update whose style holds only bgColor drops
 * the old border settings.
 */
package com.syvonix.lib.applet.page.components.coverview.model

/**
 * A cover as the page asks for it (Gson): where it sits, how it looks and what it shows. Sizes and
 * offsets are in dp.
 */
class CoverParams(
    var viewId: String? = null,
    var parentId: String? = null,
    var fixed: Boolean? = null,
    var zIndex: Float? = null,
    var url: String? = null,
    var inScrollCoverView: Boolean? = null,
    var inKeyboardAccessory: Boolean? = null,
    var position: Position? = null,
    var style: Style? = null,
    var label: Label? = null
) {

    /** Takes every field [other] gives; the ones it leaves out keep their values. */
    fun update(other: CoverParams) {
        // Merging an instance into itself would change nothing, so update returns at once.
        if (other === this) return
        // A null in other never clears a field here, so update cannot set a value back to null.
        // For example, a fixed of true stays true when other.fixed is null.
        other.viewId?.let { viewId = it }
        other.parentId?.let { parentId = it }
        other.fixed?.let { fixed = it }
        other.zIndex?.let { zIndex = it }
        other.url?.let { url = it }
        other.inScrollCoverView?.let { inScrollCoverView = it }
        other.inKeyboardAccessory?.let { inKeyboardAccessory = it }
        // The position is replaced whole: if other gives only a width, the old left and top are
        // lost.
        other.position?.let { position = it }
        other.style?.let { style = it }
        other.label?.let { label = it }
    }

    class Position(
        val width: Float? = null,
        val height: Float? = null,
        val left: Float? = null,
        val top: Float? = null,
        val offsetLeft: Float? = null,
        val offsetTop: Float? = null
    )

    /** [padding] runs top, right, bottom, left. */
    class Style(
        val bgColor: String = "#00000000",
        val borderColor: String? = null,
        val borderWidth: Float? = null,
        val borderRadius: Float? = null,
        val padding: List<Float>? = null,
        val scaleX: Float? = null,
        val scaleY: Float? = null,
        val rotate: Float? = null,
        val opacity: Float? = null
    )

    /** The text of a text cover. */
    class Label(
        val content: String? = null,
        val color: String? = null,
        val fontSize: Float? = null,
        val textAlign: String? = null
    )
}
