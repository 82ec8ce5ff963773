/*
 * Parses SVG-style path data into PathSegment objects, reading the input one character at a time.
 * nextToken keeps currentToken and previousToken in step with the iterator. Each reader starts
 * from currentToken and leaves the first character it did not use there for the next reader. parse
 * repeats a cycle: nextCommand finds a command letter, readNumbers collects the numbers after it,
 * and readSegments splits them into argument groups.
 */
package app.action.parser

import app.model.enums.PathCommand

class PathParser(input: String) {
    /**
     * Each token is a single character turned into a String, so comparisons such as >= "0" test
     * one character.
     */
    private val tokens: Iterator<Char>
    private var previousToken: String? = null
    private var currentToken: String? = null
    /**
     * Set once a number has taken its decimal point, so a second point ends the number.
     */
    private var seenDecimal = false

    init {
        tokens = input.iterator()
    }

    /**
     * Arguments consumed per segment; an arc takes seven: two radii, a rotation, two flags and the
     * end point.
     */
    private fun commandArgCount(command: PathCommand): Int {
        return when (command) {
            PathCommand.MOVETO, PathCommand.RMOVETO, PathCommand.LINETO, PathCommand.RLINETO, PathCommand.TQUADRATICCURVE, PathCommand.RTQUADRATICCURVE -> 2
            PathCommand.HLINETO, PathCommand.RHLINETO, PathCommand.VLINETO, PathCommand.RVLINETO -> 1
            PathCommand.CURVETO, PathCommand.RCURVETO -> 6
            PathCommand.SMOOTHCURVE, PathCommand.RSMOOTHCURVE, PathCommand.QUADRATICCURVE, PathCommand.RQUADRATICCURVE -> 4
            PathCommand.ARCCURVE, PathCommand.RARCCURVE -> 7
            PathCommand.ZCLOSE -> 0
        }
    }

    private fun readCommand(): PathCommand? {
        val token: String = currentToken ?: return null
        return when (token) {
            "M" -> PathCommand.MOVETO
            "m" -> PathCommand.RMOVETO
            "Z", "z" -> PathCommand.ZCLOSE
            "L" -> PathCommand.LINETO
            "l" -> PathCommand.RLINETO
            "H" -> PathCommand.HLINETO
            "h" -> PathCommand.RHLINETO
            "V" -> PathCommand.VLINETO
            "v" -> PathCommand.RVLINETO
            "C" -> PathCommand.CURVETO
            "c" -> PathCommand.RCURVETO
            "S" -> PathCommand.SMOOTHCURVE
            "s" -> PathCommand.RSMOOTHCURVE
            "Q" -> PathCommand.QUADRATICCURVE
            "q" -> PathCommand.RQUADRATICCURVE
            "T" -> PathCommand.TQUADRATICCURVE
            "t" -> PathCommand.RTQUADRATICCURVE
            "A" -> PathCommand.ARCCURVE
            "a" -> PathCommand.RARCCURVE
            else -> null
        }
    }

    private fun readNumberPart(): String? {
        val nextToken: String? = nextToken()
        return if (nextToken != null) {
            // Digits and e are always taken, and a minus only right after e. So "1e-3" stays one
            // number, while "10-5" splits into 10 and -5, with the minus left as currentToken.
            if ((nextToken >= "0" && nextToken <= "9") || nextToken == "e" || (previousToken == "e" && nextToken == "-")) {
                nextToken
            } else if (nextToken != "." || this.seenDecimal) {
                null
            } else {
                this.seenDecimal = true
                nextToken
            }
        } else {
            null
        }
    }

    private fun nextToken(): String? {
        if (this.tokens.hasNext()) {
            previousToken = currentToken
            currentToken = this.tokens.next().toString()
            return this.currentToken
        }
        // At the end of input both tokens become null, which every reader treats as nothing left
        // to read.
        previousToken = null
        currentToken = null
        return null
    }

    private fun readNumber(): Float? {
        val token: String = currentToken ?: return null
        // A number may start only with a digit, a point or a minus; a leading plus is not
        // recognised.
        if ((token >= "0" && token <= "9") || token == "." || token == "-") {
            val parts: MutableList<String> = mutableListOf(token)
            var readPart: String?
            this.seenDecimal = token == "."
            while (true) {
                readPart = readNumberPart()
                if (readPart == null) break
                parts.add(readPart)
            }
            // Text that does not form a float, such as a lone "-", returns null, which ends the
            // current number list.
            return parts.joinToString("").toFloatOrNull()
        }
        return null
    }

    private fun readNumbers(): List<Float> {
        val numbers = mutableListOf<Float>()
        while (true) {
            // Reading stops at the first character that cannot start a number, such as the next
            // command letter.
            skipSeparators()
            val number = readNumber()
            if (number != null) {
                numbers.add(number)
            } else {
                return numbers
            }
        }
    }

    private fun nextCommand(): PathCommand? {
        while (true) {
            // Characters that are not command letters are skipped one by one, so numbers after a
            // Z, or stray text before the first command, are dropped; the loop then advances past
            // the letter.
            val command = readCommand()
            if (command != null) {
                nextToken()
                return command
            } else if (nextToken() == null) {
                return null
            }
        }
    }

    private fun readSegments(): List<PathSegment>? {
        val segment = nextCommand()

        if (segment == null) {
            return null
        }

        val argCount: Int = commandArgCount(segment)

        // Z takes no numbers and yields exactly one segment.
        if (argCount == 0) {
            return mutableListOf(PathSegment(type = segment))
        }
        val segments = mutableListOf<PathSegment>()
        var first = true
        val numbers: List<Float> = readNumbers()
        var start = 0
        // Numbers are cut into groups of argCount, and each full group becomes its own segment. So
        // "M 10 20 30 40 50" gives MOVETO(10,20) and LINETO(30,40) and drops the trailing 50. A
        // command with no numbers yields an empty list, which parse still accepts.
        while (start < numbers.size) {
            val end = start + argCount
            if (end <= numbers.size) {
                // Coordinate groups after the first one of a moveto are implicit linetos
                var command: PathCommand = if (segment == PathCommand.MOVETO && !first) {
                    PathCommand.LINETO
                } else {
                    segment
                }
                if (segment == PathCommand.RMOVETO && !first) {
                    command = PathCommand.RLINETO
                }
                // data is a subList view of numbers, which is not changed after this point.
                segments.add(PathSegment(type = command, data = numbers.subList(start, end)))
                first = false
                start = end
            } else {
                break
            }
        }
        return segments
    }

    private fun skipSeparators() {
        var token = currentToken
        // Whitespace and commas are the only separators.
        while (token != null && "\n\r\t ,".contains(token)) {
            token = nextToken()
        }
    }

    fun parse(): MutableList<PathSegment?> {
        // This first call primes currentToken. The iterator is consumed by then, so a second parse
        // on the same instance returns an empty list.
        nextToken()
        val segments = mutableListOf<PathSegment?>()
        while (true) {
            val readSegments = readSegments()
            if (readSegments != null) {
                segments.addAll(readSegments)
            } else {
                return segments
            }
        }
    }
}
