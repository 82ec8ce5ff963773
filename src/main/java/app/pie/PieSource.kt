/*
 * PieSource pairs a loaded PPPie with the descriptors that say where it came from: studio info,
 * cloud spec or local key. isSameTarget and isCurrentRevision branch on which descriptor is set,
 * with info taking precedence, then spec, then key.
 */
package app.pie

import app.companion.connection.studio.StudioPieDescriptor
import app.data.local.LocalPie
import io.vallavo.companion.app.AppContainer
import io.vallavo.engine.manager.PPPie

import java.util.ArrayList

class PieSource(val pie: PPPie,
                val info: StudioPieDescriptor?,
                val spec: CloudPieDescriptor?,
                val key: LocalPie?,
                val touchHint: Boolean? = null) {

    /**
     * Keeps the non-null values of pie.missingFonts and ignores the keys.
     */
    val missingFontNames: List<String> get() {
        val names = ArrayList<String>()
        val fonts = pie.missingFonts

        for (value in fonts.values) {
            value?.let {
                names.add(it)
            }
        }

        return names
    }

    val isCurrentRevision: Boolean get() {
        if (info != null || key != null) {
            return true
        }

        val connectedUser = AppContainer.instance.cloudApiClient.getLoginInfo()
        // A studio or local source is always current, while a cloud source is current only when
        // the logged-in username equals the creator's. With no login and no spec, both sides are
        // null and the result is true.
        return connectedUser?.username == spec?.cloudPie?.creatorUsername
    }

    fun isSameTarget(source : PieSource?) : Boolean {
        if (source == null) return false

        if (info != null) {
            if (source.info == null || !info.isSameAs(source.info)) return false
        } else if (spec != null) {
            if (source.spec == null || !spec.matches(source.spec)) return false
        } else {
            // With neither info nor spec, both keys must exist and share an id, so two sources
            // with no descriptors never match.
            if (key == null || source.key == null || key.id != source.key.id) return false
        }

        return true
    }

}
