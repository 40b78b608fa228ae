/*
 * A command carrying a URL plus an optional presentation style and close-button flag, compared by
 * value across all three fields.
 */
package com.helpshift.solutionloadersdk

class OpenSolution(
    val url: String,
    val style: SolutionPresentationStyle?,
    val showClose: Boolean?
) : SolutionCommand() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OpenSolution) return false
        if (url != other.url) return false
        if (style != other.style) return false
        if (showClose != other.showClose) return false
        return true
    }

    /**
     * Combines the field hashes with multiplier 31 and uses 0 for a null style or showClose, so
     * equal commands hash equally.
     */
    override fun hashCode(): Int {
        var result = url.hashCode()
        result = 31 * result + (style?.hashCode() ?: 0)
        result = 31 * result + (showClose?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "OpenSolution(url=$url, style=$style, showClose=$showClose)"
    }
}
