/*
 * Declares how a player reaches image resources by id: observers registered per id, notices of
 * scene switches and playback time, queue clearing, and a draw call that reports a Boolean.
 */
package io.vallavo.engine.play.drawable

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import app.model.enums.ContentScaleMode
import io.vallavo.core.model.Scene

interface ResourceHost {
    fun onSceneSwitch(nextScene: Scene, switchTime: Long)
    fun addObserver(resourceId: String, observer: ResourceDrawable.DrawableObserver)
    fun draw(resourceId: String, canvas: Canvas, rect: RectF, scaleMode: ContentScaleMode, paint: Paint?): Boolean
    fun removeObserver(resourceId: String, observer: ResourceDrawable.DrawableObserver)
    fun setTime(time: Long)
    fun clear()
}
