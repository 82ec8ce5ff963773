/*
 * Holds one path command and its numeric arguments, empty by default.
 */
package app.action.parser

import app.model.enums.PathCommand

class PathSegment(val type: PathCommand, val data: List<Float> = mutableListOf<Float>())
