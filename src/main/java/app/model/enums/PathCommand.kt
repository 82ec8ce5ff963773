package app.model.enums

/**
 * SVG path command types.
 *
 * Covers the full set of SVG path commands that can appear in a `d` attribute string.
 * Both absolute and relative variants are supported.
 */
enum class PathCommand {
    // Absolute commands
    MOVETO,
    LINETO,
    CURVETO,
    QUADRATICCURVE,
    ARCCURVE,
    /**
     * ZCLOSE has no relative counterpart, since closing a path works the same in either form.
     */
    ZCLOSE,
    HLINETO,
    VLINETO,
    SMOOTHCURVE,
    TQUADRATICCURVE,

    // Relative commands
    RMOVETO,
    RLINETO,
    RCURVETO,
    RQUADRATICCURVE,
    RARCCURVE,
    RHLINETO,
    RVLINETO,
    RSMOOTHCURVE,
    RTQUADRATICCURVE,
}
