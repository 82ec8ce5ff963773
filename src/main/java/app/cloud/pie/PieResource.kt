/*
 * Immutable record pairing a resource id with its size and last access time.
 */
package app.cloud.pie

/**
 * Equality and hashing compare all three fields, not just the id.
 */
data class PieResource(val id: String, val size: Int, val lastAccessTime: Long)
