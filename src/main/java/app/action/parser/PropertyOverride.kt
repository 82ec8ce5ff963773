package app.action.parser

/**
 * Represents a single property override for a layer instance.
 */
class PropertyOverride(
    /** The layer ID that this override targets. */
    val layerId: String,
    /** The property name being overridden. */
    val propertyName: String,
    /** The override value as a string. */
    val value: String
)
