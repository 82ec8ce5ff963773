/*
 * Converts between JSON arrays and lists of strings, keeping element order in both directions.
 */
package app.ui

import org.json.JSONArray

internal object JsonArrayHelper {
  fun toStringList(json: JSONArray): List<String> =
      arrayListOf<String>().apply {
        // An empty array gives an empty list, and an empty list gives an empty array.
        for (index in 0 until json.length()) {
          add(json.getString(index))
        }
      }

  fun toJsonArray(list: List<String>): JSONArray =
      JSONArray().apply {
        list.forEach {
          put(it)
        }
      }
}
