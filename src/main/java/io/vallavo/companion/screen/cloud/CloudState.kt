/*
 * Describes where the cloud section is showing: a destination plus, for team and project
 * destinations, the team and the project. The constructor is private, so instances come only from
 * the companion factories. The four destinations without data each share one instance, while every
 * teamState or projectState call builds a new one. toTeamState and withProject move between the
 * team and project levels.
 */
package io.vallavo.companion.screen.cloud

import app.cloud.CloudProject
import app.cloud.CloudTeam

class CloudState private constructor(
    val type: Destination = Destination.INTRO,
    val team: CloudTeam? = null,
    val project: CloudProject? = null,
) {
    enum class Destination {
        INTRO,
        PERSONAL_SPACE,
        TEAM,
        PROJECT,
        RECENT,
        OFFLINE
    }

    // A project state maps back to the state of its team; any other state has no parent
    fun toTeamState(): CloudState? {
        return if (type == Destination.PROJECT) {
            // The !! holds because projectState always supplies a team.
            teamState(team!!)
        } else {
            null
        }
    }

    /**
     * Returns null for states without a team (intro, personal space, recent, offline). From a team
     * or project state, it returns a project state in the same team with the given project.
     */
    fun withProject(project: CloudProject): CloudState? {
        val team = this.team

        return if (team == null) {
            null
        } else {
            projectState(team, project)
        }
    }

    companion object {
        /**
         * Shared instances. Because CloudState does not override equals, these compare equal only
         * to themselves.
         */
        private val INTRO_STATE = CloudState(Destination.INTRO)
        private val PERSONAL_SPACE_STATE = CloudState(Destination.PERSONAL_SPACE)
        private val RECENT_STATE = CloudState(Destination.RECENT)
        private val OFFLINE_STATE = CloudState(Destination.OFFLINE)

        fun intro() = INTRO_STATE
        fun personalSpace() = PERSONAL_SPACE_STATE
        fun recent() = RECENT_STATE
        fun offline() = OFFLINE_STATE
        fun teamState(team: CloudTeam) = CloudState(Destination.TEAM, team)
        fun projectState(team: CloudTeam, project: CloudProject) = CloudState(Destination.PROJECT, team, project)
    }
}
