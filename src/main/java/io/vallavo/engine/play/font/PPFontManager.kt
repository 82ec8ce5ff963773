/*
 * Keeps a directory of installed font files, each stored under a random UUID name, plus an
 * index.json listing their entries, and serves Android Typefaces for them by PostScript name. The
 * index is read once at construction into fontEntryMap. installFont and uninstallFont change that
 * map, rewrite the whole index and notify registered observers. Typefaces are built lazily:
 * loadFont creates and caches one, and getFont returns only cached ones or a sans-serif fallback,
 * so loadFont must succeed first for an installed font to be returned.
 */
package io.vallavo.engine.play.font

import android.graphics.Typeface
import android.util.Log
import androidx.annotation.Keep
import io.vallavo.core.utils.PPFileUtils
import io.vallavo.core.utils.PPIOUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Keep
class PPFontManager(private val fontDir: File) : PPFontProvider {

    /**
     * Notified in registration order after each install or uninstall.
     */
    private val observers: MutableList<Observer> = ArrayList()
    /**
     * Keyed by PostScript name; each entry's id is its font file's name in fontDir.
     */
    private val fontEntryMap: MutableMap<String, FontEntry> = HashMap()
    /**
     * Typefaces built by loadFont, under the same key; an entry is dropped on uninstall.
     */
    private val loadedFontMap: MutableMap<String, Typeface> = HashMap()

    /**
     * Index errors are only logged, so the manager starts with the entries read before the
     * failure, or none.
     */
    init {
        try {
            loadFontIndex()
        } catch (e: IOException) {
            Log.e(TAG, "Unable to load font index", e)
        }
    }

    @Throws(IOException::class)
    private fun loadFontIndex() {
        Log.i(TAG, "Loading font list")
        // A missing directory or an absent or unreadable index leaves the map empty without an
        // error.
        if (!fontDir.exists()) {
            return
        }
        val indexFile = File(fontDir, INDEX_FILE_NAME)
        if (!indexFile.exists() || !indexFile.canRead()) {
            return
        }
        val input = FileInputStream(indexFile)
        try {
            val json = PPIOUtils.toString(input)
            val jsonArray = JSONArray(json)
            val length = jsonArray.length()
            var i = 0
            while (i < length) {
                val jsonObject = jsonArray.getJSONObject(i)
                val fontEntry: FontEntry = FontEntry.fromJson(jsonObject)
                // An entry with a repeated PostScript name overwrites the earlier one.
                fontEntryMap[fontEntry.postscriptName] = fontEntry
                Log.d(TAG, "Loaded font entry: ${fontEntry.postscriptName}")
                i++
            }
        } catch (e: JSONException) {
            // Wrapped so the constructor's IOException handler also covers malformed JSON.
            throw IOException(e)
        } finally {
            PPIOUtils.closeQuietly(input)
        }
    }

    @Throws(IOException::class)
    private fun saveFontIndex() {
        Log.i(TAG, "Saving font index")
        // Rebuilds the whole index from the map and overwrites the file; entry order follows map
        // iteration.
        val jsonArray = JSONArray()
        val keys: Set<String> = fontEntryMap.keys
        for (key in keys) {
            val fontEntry = fontEntryMap[key]
            jsonArray.put(fontEntry!!.toJson())
        }
        PPFileUtils.forceMkdir(fontDir)
        val output = FileOutputStream(File(fontDir, INDEX_FILE_NAME))
        try {
            val json = jsonArray.toString(2)
            PPIOUtils.write(json, output)
        } catch (e: JSONException) {
            throw IOException(e)
        } finally {
            PPIOUtils.closeQuietly(output)
        }
    }

    /**
     * Apart from the two system defaults, names resolve only from the cache, so an unloaded or
     * unknown name, or null, yields sans-serif normal.
     */
    override fun getFont(postscriptName: String?): Typeface {
        return when (postscriptName) {
            "SYSTEM_DEFAULT-Regular" -> Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
            "SYSTEM_DEFAULT-Bold" -> Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            else -> loadedFontMap[postscriptName] ?: Typeface.create(
                Typeface.SANS_SERIF,
                Typeface.NORMAL
            )
        }
    }

    /**
     * Returns a new list, so callers' changes don't touch the map.
     */
    val fonts: List<FontEntry>
        get() {
            val ret = ArrayList<FontEntry>()
            ret.addAll(fontEntryMap.values)
            return ret
        }

    fun hasFont(postscriptName: String): Boolean {
        return fontEntryMap.containsKey(postscriptName)
    }

    @Throws(
        IOException::class,
        PPFontAlreadyInstalledException::class,
        PPInvalidFontException::class
    )
    /**
     * Stores the stream's contents as a font and returns its PostScript name, the key for
     * loadFont, getFont and uninstallFont; the stream is read to its end but not closed here.
     */
    fun installFont(inputStream: InputStream): String {

        // copy to temporary
        val tempFile = File(fontDir, "temp")
        // The directory must exist before the fixed temp file is written; each install overwrites
        // that file.
        PPFileUtils.forceMkdir(fontDir)

        FileOutputStream(tempFile).use {
            PPIOUtils.copy(inputStream, it)
        }

        try { // validate font
            // Builds a typeface only as a check; a failure deletes the temp file and is rethrown
            // as PPInvalidFontException.
            Typeface.createFromFile(tempFile)
        } catch (e: Exception) {
            tempFile.delete()
            throw PPInvalidFontException(e)
        }

        val metadata = FontFileParser.parse(tempFile)
        // Fails when the type, the PostScript name or a resolved family or subfamily is missing;
        // isValid thus ensures the non-null assertions below hold.
        if (!metadata.isValid) {
            throw PPInvalidFontException("Font file is not valid")
        }

        val postscriptName: String = metadata.postscriptName!!

        // check if already installed
        if (fontEntryMap.containsKey(postscriptName)) {
            tempFile.delete()
            // Duplicates are detected by PostScript name alone.
            throw PPFontAlreadyInstalledException()
        }

        // generate id
        val id = UUID.randomUUID().toString()

        val family: String = metadata.resolvedTypographicFamily!!
        val subfamily: String = metadata.resolvedTypographicSubfamily!!
        val type: String = metadata.sfntType!!

        val fontEntry = FontEntry(id, postscriptName, family, subfamily, type)

        // move to permanent
        val targetFile = try {
            File(fontDir, fontEntry.id)
        } catch (e: Exception) {
            tempFile.delete()
            throw PPInvalidFontException(e)
        }
        // From here the file lives at fontDir/id, where loadFont and uninstallFont look for it.
        PPFileUtils.moveFile(tempFile, targetFile)

        // register
        fontEntryMap[postscriptName] = fontEntry

        // If saving throws, the entry is already registered and the file moved, but observers are
        // not notified and the IOException reaches the caller.
        saveFontIndex()

        for (observer in observers) {
            observer.onFontAdded(fontEntry)
        }

        Log.i(TAG, "Font installed: $postscriptName $family-$subfamily")

        return postscriptName
    }

    /**
     * Returns true when getFont can supply the requested font; a failed load caches nothing, so a
     * later call tries again.
     */
    override fun loadFont(postscriptName: String): Boolean {

        // system font, always available
        if ("SYSTEM_DEFAULT-Regular" == postscriptName) {
            // getFont creates the system defaults on each call, so nothing is cached for them.
            return true
        }

        // system font, always available
        if ("SYSTEM_DEFAULT-Bold" == postscriptName) {
            return true
        }

        // font already loaded
        if (loadedFontMap.containsKey(postscriptName)) {
            return true
        }

        val fontEntry = fontEntryMap[postscriptName]

        val typeface: Typeface?
        if (fontEntry != null) { // load font
            val fontFile = File(fontDir, fontEntry.id)
            try {
                typeface = Typeface.createFromFile(fontFile)
                loadedFontMap[postscriptName] = typeface
                Log.i(TAG, "Font loaded: $postscriptName")
                return true
            } catch (e: Exception) {
                Log.w(TAG, "Failed to load font: $postscriptName")
                return false
            }
        } else { // font not found, postscript name is not valid
            return false
        }
    }

    fun registerObserver(observer: Observer) {
        observers.add(observer)
    }

    /**
     * A failure to delete the file or to save the index is only logged; the map entries are
     * removed and observers notified either way, and an unknown name is only logged.
     */
    fun uninstallFont(postscriptName: String) {
        val fontEntry = fontEntryMap[postscriptName]
        if (fontEntry != null) {
            Log.i(TAG, "Uninstalling font: " + fontEntry.postscriptName)

            // delete font file
            val fontFile = File(fontDir, fontEntry.id)
            if (!fontFile.delete()) {
                Log.w(TAG, "Unable to delete font file: $fontFile")
            }

            // unregister
            fontEntryMap.remove(postscriptName)
            loadedFontMap.remove(postscriptName)

            // save
            try {
                saveFontIndex()
            } catch (e: IOException) {
                Log.e(TAG, "Unable to save font index", e)
            }

            // notify
            for (observer in observers) {
                observer.onFontDeleted(fontEntry)
            }
        } else {
            Log.w(TAG, "Trying to uninstall not-existing font: $postscriptName")
        }
    }

    fun unregisterObserver(observer: Observer) {
        observers.remove(observer)
    }

    /**
     * Callbacks run synchronously on the thread that called installFont or uninstallFont.
     */
    @Keep
    interface Observer {
        fun onFontAdded(fontEntry: FontEntry)
        fun onFontDeleted(fontEntry: FontEntry)
    }

    /**
     * Index record of one installed font; type is the ttf or otf value set by FontFileParser.
     */
    @Keep
    class FontEntry(
        var id: String,
        var postscriptName: String,
        var family: String,
        var subfamily: String,
        var type: String
    ) {

        companion object {
            @Throws(JSONException::class)
            fun fromJson(json: JSONObject): FontEntry {
                val id = json.getString("id")
                val postscriptName = json.getString("postscriptName")
                val family = json.getString("family")
                val subfamily = json.getString("subfamily")
                val type = json.getString("type")
                return FontEntry(id, postscriptName, family, subfamily, type)
            }
        }

        /**
         * Writes the same five keys that fromJson reads back.
         */
        fun toJson(): JSONObject {
            val json = JSONObject()
            try {
                json.put("id", id)
                json.put("postscriptName", postscriptName)
                json.put("family", family)
                json.put("subfamily", subfamily)
                json.put("type", type)
            } catch (e: JSONException) {
                Log.w(TAG, "Error while build font index")
            }
            return json
        }
    }

    companion object {
        private const val TAG = "PPFontManager"

        private const val INDEX_FILE_NAME = "index.json"
    }
}
