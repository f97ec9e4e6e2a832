package tv.belsario.screen.api.session.common

import tv.belsario.screen.api.session.model.device.BelsarioDevice
import tv.belsario.screen.api.session.model.presence.PresenceEventResult

/**
 * Listeners are function values; keep the instance passed to subscribe and pass that same one to
 * unsubscribe.
 */
interface BelsarioMemberPresenceClient {

    /**
     * Returns the list of Members
     */
    fun getMembers() : MutableList<BelsarioDevice>

    /**
     * Adds a presence listener
     */
    fun subscribe(onPresenceChanged: (PresenceEventResult) -> Unit)

    /**
     * Removes a presence listener
     */
    fun unsubscribe(onPresenceChanged: (PresenceEventResult) -> Unit)
}
