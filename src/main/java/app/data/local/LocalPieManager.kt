/*
 * Keeps the list of locally stored pies, newest first, with each pie's files saved by the engine
 * under filesDir/pies/<id>. The list's metadata is mirrored in filesDir/pies-index.json, which is
 * read once when the manager is built. Each add, save, update or remove changes the in-memory
 * list, notifies listeners and schedules a delayed background write of the whole index. The list
 * and listener set are copy-on-write, so loops over them see a snapshot while other threads change
 * them. Engine load options come from the app settings held by AppContainer.
 */
package app.data.local

import android.util.Log
import app.pie.AppSettings
import app.companion.connection.studio.StudioPieDescriptor
import io.vallavo.companion.app.AppContainer
import io.vallavo.core.model.PieLoadOptions
import io.vallavo.core.utils.PPIOUtils
import io.vallavo.engine.PPEngineException
import io.vallavo.engine.VallaVoEngine
import io.vallavo.engine.manager.PPEngineErrorCode
import io.vallavo.engine.manager.PPPie
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import ui.animation.AnimationException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

class LocalPieManager(private val filesDir: File, private val defaultName: String) {
    private val pies = CopyOnWriteArrayList<LocalPie>()
    private val observers = CopyOnWriteArrayList<Listener>()
    /**
     * True from the moment a save is scheduled until the delayed job starts, so a burst of changes
     * inside that second shares one write.
     */
    private var saving = AtomicBoolean(false)
    private val services: AppSettings

    interface Listener {
        fun onChanged()
        fun onRemoved(index: Int)
    }

    init {
        services = AppContainer.instance.config
        // A bad index is only logged. Unreadable entries are skipped and the rest stay in the list.
        try {
            loadIndex()
        } catch (ex: Throwable) {
            Log.e(TAG, "Failed to load index", ex)
        }
    }

    fun addObserver(o: Listener) {
        observers.add(o)
    }

    fun removeObserver(o: Listener) {
        observers.remove(o)
    }

    /**
     * Turns IOException into a PPEngineException with the given code, and AnimationException into
     * ModelReadError. Any other exception passes through unchanged.
     */
    private fun <T> runWrapped(defaultErrorCode: PPEngineErrorCode, block: () -> T): T {
        return try {
            block()
        } catch (ex: IOException) {
            throw PPEngineException(defaultErrorCode, ex)
        } catch (ex: AnimationException) {
            throw PPEngineException(PPEngineErrorCode.ModelReadError, ex)
        }
    }

    private fun newId(): String {
        return UUID.randomUUID().toString()
    }

    private fun findById(id: String?): LocalPie? {
        if (id == null) return null
        for (pie in pies) {
            if (id == pie.id) {
                return pie
            }
        }
        return null
    }

    /**
     * Returns the live list itself, so later changes by the manager show up through this
     * reference.
     */
    fun getAll(): List<LocalPie> {
        return pies
    }

    fun getFile(pd: LocalPie): File {
        return fileFor(pd.id)
    }

    @Throws(PPEngineException::class)
    fun load(pd: LocalPie?): PPPie {
        if (pd == null) {
            throw PPEngineException(PPEngineErrorCode.LocalPieNotExist)
        }

        return VallaVoEngine.loadPieFromDirectory(fileFor(pd.id), createParams())
    }

    /**
     * Adds a new pie read from the given stream and saves it into the app's local storage.
     */
    fun add(inputStream: InputStream, pieName: String?): LocalPie {
        // A random UUID gives a directory name that no existing pie uses.
        val pieId = newId()
        val name = uniqueName(pieName ?: defaultName)
        // The stream is parsed before the list is touched, so content the engine rejects leaves
        // the list unchanged.
        val pppie = VallaVoEngine.loadPie(inputStream, createParams())
        val pd = LocalPie(pieId, name, pppie.checksum)
        // Inserting at index 0 keeps the newest pie first.
        pies.add(0, pd)
        val file = fileFor(pieId)
        VallaVoEngine.savePie(pppie, file)
        notifyChanged()
        scheduleSave()
        return pd
    }

    /**
     * Saves a remote pie into the app's local storage, updating the local pie with the given id if it exists.
     */
    fun save(id: String?, pieName: String?, pie: PPPie, remoteDescriptor: StudioPieDescriptor?): LocalPie {
        val pd: LocalPie
        // A null or unknown id leads to the new-pie branch.
        val currentPie = findById(id)
        if (currentPie != null) {
            Log.i(TAG, "Updating existing local pie: " + currentPie.name)
            // The pie keeps its id, name and sourceUrl. It only gets the new checksum and modified
            // date.
            currentPie.updateChecksum(pie.checksum)
            pd = currentPie
            // Removing the pie and then adding it at index 0 moves an updated pie to the front.
            pies.remove(pd)
        } else {
            val pieId = newId()
            val name = uniqueName(pieName ?: defaultName)
            Log.i(TAG, "Saving remote pie $name")
            pd = LocalPie(pieId, name, pie.checksum)
        }
        // Set in both branches, so passing null clears an existing descriptor.
        pd.remoteDescriptor = remoteDescriptor
        pies.add(0, pd)
        val file = getFile(pd)
        VallaVoEngine.savePie(pie, file)
        notifyChanged()
        scheduleSave()
        return pd
    }

    @Throws(PPEngineException::class)
    fun update(pd: LocalPie, inputStream: InputStream) {
        // The pie keeps its id and name. Its directory is rewritten with the new content, and it
        // moves to the front.
        val pppie = VallaVoEngine.loadPie(inputStream)
        pd.updateChecksum(pppie.checksum)
        pies.remove(pd)
        pies.add(0, pd)
        val file = fileFor(pd.id)
        VallaVoEngine.savePie(pppie, file)
        notifyChanged()
        scheduleSave()
    }

    fun remove(pd: LocalPie) {
        // LocalPie does not override equals, so only the same instance is found. An unknown pie
        // changes nothing.
        val index = pies.indexOf(pd)
        if (index >= 0) {
            pies.removeAt(index)
            for (observer in observers) {
                // Observers get the position the pie had before removal, instead of onChanged.
                observer.onRemoved(index)
            }
            try {
                // Files are deleted only after the list and the observers have been updated.
                getFile(pd).deleteRecursively()
            } catch (ex: IOException) {
                Log.e(TAG, "Failed to delete local pie", ex)
            }
            scheduleSave()
        }
    }

    /**
     * Returns the first match in list order, which uniqueName relies on to detect a taken name.
     */
    fun findByName(name: String): LocalPie? {
        for (pie in pies) {
            if (name == pie.name) {
                return pie
            }
        }
        return null
    }

    /**
     * Pies with a null sourceUrl never match, because the argument can't be null.
     */
    fun findBySourceUrl(sourceUrl: String): LocalPie? {
        for (pie in pies) {
            if (sourceUrl == pie.sourceUrl) {
                return pie
            }
        }
        return null
    }

    /**
     * Callers pass a pie id, which becomes the directory name under pies/.
     */
    private fun fileFor(name: String): File {
        val dir = File(filesDir, "pies")
        return File(dir, name)
    }

    /**
     * The arguments are the two-finger double-tap setting, the three-finger tap setting and a
     * fixed false.
     */
    private fun createParams(): PieLoadOptions {
        return PieLoadOptions(
            services.isTwoFingerDoubleTapEnabled,
            services.isThreeFingerTapEnabled,
            false
        )
    }

    @Throws(IOException::class)
    private fun loadIndex() {
        Log.d(TAG, "Loading local pies index")
        // The list is cleared first, so a missing or unparsable index leaves it empty.
        pies.clear()
        val inFile = File(filesDir, "pies-index.json")
        // A missing index, as on first run, is not an error.
        if (!inFile.exists() || !inFile.canRead()) return
        val data = FileInputStream(inFile).use { `in` ->
            PPIOUtils.toString(`in`)
        }
        // Malformed JSON throws here, and the init block logs it and keeps the empty list.
        val root = JSONObject(data)
        val jsonArray = root.optJSONArray("pies")
        if (jsonArray != null) {
            // Entries are read in saved order, and saveIndex writes newest first, so the list
            // order is restored.
            for (i in 0 until jsonArray.length()) {
                try {
                    val jo = jsonArray.getJSONObject(i)
                    val pd = LocalPie(jo)
                    pies.add(pd)
                } catch (ex: Exception) {
                    Log.e(TAG, "Skipping unreadable index entry $i", ex)
                }
            }
        }
    }

    private fun notifyChanged() {
        for (observer in observers) {
            observer.onChanged()
        }
    }

    private fun scheduleSave() {
        // Example: a change at t=0 sets the flag and launches the job. A change at t=0.5 finds the
        // flag set and schedules nothing. At t=1 the job clears the flag and writes both changes.
        if (saving.compareAndSet(false, true)) {
            GlobalScope.launch {
                // Runs on a GlobalScope coroutine, off the caller's thread, after waiting one
                // second.
                delay(1000L)
                // Cleared before the list is read, so a change made during the save schedules another.
                saving.set(false)
                try {
                    saveIndex()
                } catch (ex: Exception) {
                    Log.e(TAG, "Failed to save index", ex)
                }
            }
        }
    }

    /**
     * Synchronized so that a second job started while the first is still writing waits, instead of
     * writing the same file at the same time.
     */
    @Synchronized
    @Throws(PPEngineException::class)
    private fun saveIndex() {
        Log.d(TAG, "Saving local pies index")
        val jsonArray = JSONArray()
        for (lp in pies) {
            jsonArray.put(lp.toJson())
        }
        val root = JSONObject()
        root.put("pies", jsonArray)
        val outFile = File(filesDir, "pies-index.json")
        // Opening the stream truncates the old index. Write failures become FileWriteError, which
        // scheduleSave logs.
        FileOutputStream(outFile).use { out ->
            runWrapped(PPEngineErrorCode.FileWriteError) {
                // The JSON is written with 2-space indentation.
                PPIOUtils.write(root.toString(2), out)
            }
        }
    }

    /**
     * Attempts to create a unique name by appending the name with a different suffix if necessary.
     */
    private fun uniqueName(name: String): String {
        var newName = name
        var suffix = 0
        while (findByName(newName) != null) {
            // The suffix is always added to the base name. If "Pie" and "Pie-1" are taken, the
            // loop tries "Pie-1", then "Pie-2", and returns "Pie-2".
            newName = "$name-${++suffix}"
        }
        return newName
    }

    companion object {
        private val TAG = "d"
    }
}
