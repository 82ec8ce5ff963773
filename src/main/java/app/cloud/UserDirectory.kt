/*
 * Maps user ids to user names, built from a JSON array of objects with id and username fields; a
 * null or unknown id returns null.
 */
package app.cloud

import org.json.JSONArray

class UserDirectory {
    private val users = mutableMapOf<String, String>()

    fun getUserName(id: String?): String? {
        if (id == null) {
            return null
        }
        return users[id]
    }

    companion object UserDirectoryFactory {

        /**
         * A null array gives an empty directory. Entries that are not objects are skipped, and a
         * repeated id keeps the last username.
         */
        fun parse(array: JSONArray?): UserDirectory {
            val userDirectory = UserDirectory()
            if (array == null) {
                return userDirectory
            }

            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i)
                if (obj != null) {
                    val id = obj.optString("id")
                    if (id != null) {
                        val username = obj.optString("username")
                        if (username != null) {
                            userDirectory.users[id] = username
                        }
                    }
                }
            }
            return userDirectory
        }
    }
}
