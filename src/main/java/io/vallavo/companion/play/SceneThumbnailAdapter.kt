/*
 * Binds the scenes of a PPPie model into a RecyclerView as thumbnail items. The item layout, large
 * or small, is chosen once at construction. setPieAndActiveScene supplies the data and refreshes
 * every item; until it is called, the list is empty. Each bind decodes the scene's thumbnail from
 * the pie or falls back to a placeholder. It marks the active scene by border color in the large
 * layout and by item background in the small one, and passes item clicks to the listener set
 * through setItemClickListener.
 */
package io.vallavo.companion.play

import android.graphics.BitmapFactory
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.ResourceHelper
import io.vallavo.companion.R
import io.vallavo.companion.view.BorderImageView
import io.vallavo.core.model.Scene
import io.vallavo.engine.manager.PPPie

class SceneThumbnailAdapter(
    private val largeLayout: Boolean
) : RecyclerView.Adapter<SceneThumbnailAdapter.SceneViewHolder>() {

    companion object {
        private val TAG = SceneThumbnailAdapter::class.java.simpleName
    }

    /**
     * Source of both the scene list and the thumbnail streams; while null, getItemCount reports
     * zero and nothing is bound.
     */
    private var pie: PPPie? = null
    private var activeSceneId: String? = null
    private var itemClickListener: ((Scene) -> Unit)? = null

    fun setPieAndActiveScene(pie: PPPie, currentSceneId: String?) {
        this.pie = pie
        activeSceneId = currentSceneId
        // Every item is refreshed, since one call can change both the scene list and which item is
        // highlighted.
        notifyDataSetChanged()
    }

    fun setItemClickListener(listener: ((Scene) -> Unit)?) {
        itemClickListener = listener
    }

    // Falls back to the pie's current scene when no active scene id was given
    private fun isActiveScene(scene: Scene): Boolean {
        return scene.sceneId == activeSceneId ?: pie?.model?.currentScene?.sceneId
    }

    private fun onSceneClick(listener: (Scene) -> Unit, scene: Scene, view: View) {
        listener(scene)
    }

    override fun getItemCount(): Int {
        // The count is read from the model each time RecyclerView asks, so it follows the pie's
        // current scene list.
        return pie?.model?.scenes?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SceneViewHolder {
        val context = parent.context
        val view = if (largeLayout) {
            LayoutInflater.from(context).inflate(R.layout.item_scene_thumbnail_large, parent, false)
        } else {
            LayoutInflater.from(context).inflate(R.layout.item_scene_thumbnail_small, parent, false)
        }
        return SceneViewHolder(view)
    }

    override fun onBindViewHolder(holder: SceneViewHolder, position: Int) {
        // With no pie the count is already zero, so this return mostly gives a non-null local for
        // the lines below.
        val pie = pie ?: return
        val scene = pie.model.scenes[position]
        val isActiveScene = isActiveScene(scene)
        holder.bind(scene, isActiveScene, largeLayout, pie)
        // The handler is attached on each bind so it captures this position's scene; with no
        // listener set, the item's existing handler is left as it is.
        val listener = itemClickListener ?: return
        holder.itemView.setOnClickListener { onSceneClick(listener, scene, it) }
    }

    class SceneViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameView = itemView.findViewById<TextView>(R.id.scene_name)!!

        fun bind(scene: Scene, isActive: Boolean, largeLayout: Boolean, pie: PPPie) {
            nameView.text = scene.sceneName
            // Border width is one dp and corner radius two dp, both derived from the same
            // dimension resource.
            val thumbnailView = itemView.findViewById<BorderImageView>(R.id.scene_thumbnail)!!
            thumbnailView.borderWidth = itemView.resources.getDimension(R.dimen.one_dp)
            thumbnailView.borderRadius = itemView.resources.getDimension(R.dimen.one_dp) * 2.0f
            // A scene without a thumbnail id gets no lookup and shows the placeholder.
            val thumbnail = scene.thumbnailId?.let {
                try {
                    // use closes the stream after decoding; a null stream or an image decodeStream
                    // cannot read yields null, which selects the placeholder below.
                    pie.openSceneThumbnail(it)?.use { stream ->
                        BitmapFactory.decodeStream(stream)
                    }
                } catch (e: Throwable) {
                    // Any throwable from opening or decoding is logged and treated as a missing
                    // thumbnail, so one bad scene does not stop the rest of the list binding.
                    Log.w(TAG, "Failed to open thumbnail", e)
                    null
                }
            }
            if (thumbnail != null) {
                thumbnailView.setImageBitmap(thumbnail)
                // CENTER_CROP fills the frame with the real image, while the placeholder below
                // uses CENTER so the icon keeps its natural size.
                thumbnailView.scaleType = ImageView.ScaleType.CENTER_CROP
            } else {
                thumbnailView.setImageResource(R.drawable.ic_no_scene_thumbnail)
                thumbnailView.scaleType = ImageView.ScaleType.CENTER
            }
            // Large items mark the active scene by border color, small items by background
            if (largeLayout) {
                thumbnailView.borderColor = if (isActive) {
                    ResourceHelper.getColor(itemView.resources, R.color.accent)
                } else {
                    ResourceHelper.getColor(itemView.resources, R.color.gray250)
                }
            } else {
                // Small items always get the neutral border, so only the background shows which
                // scene is active.
                thumbnailView.borderColor =
                    ResourceHelper.getColor(itemView.resources, R.color.gray250)
                if (isActive) {
                    // Both branches set a background, so a recycled view never keeps the selected
                    // look of a scene it showed earlier.
                    itemView.setBackgroundResource(R.drawable.bg_play_scene_item_text_selected)
                } else {
                    itemView.setBackgroundResource(R.drawable.bg_play_scene_item_text)
                }
            }
        }
    }
}
