/*
 * Each constant has its own numberCode, 1 to 5 in declaration order.
 */
package io.vallavo.engine.manager

/**
 * Error codes carried by PPEngineException; numberCode is what EngineException shows the user.
 */
enum class PPEngineErrorCode(val numberCode: Int) {
    Interrupted(1),
    LocalPieNotExist(2),
    ModelReadError(3),
    FileWriteError(4),
    UnsupportedPieFile(5),
}
