/*
 * Bundles namespace, nsId and name into one read-only value holder.
 */
package app.layer

class LayerId(val namespace: String, val nsId: String, val name: String)
