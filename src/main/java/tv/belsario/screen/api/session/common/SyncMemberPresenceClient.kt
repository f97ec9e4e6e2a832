/*
 * Presence API backed by the screen's sync controller, which it fetches from ScreenController on
 * every access rather than holding.
 */
package tv.belsario.screen.api.session.common

import tv.belsario.screen.api.session.model.device.BelsarioDevice
import tv.belsario.screen.api.session.model.presence.PresenceEventResult
import tv.belsario.screen.controller.ScreenController
import tv.belsario.sync.IChannelProvider

/**
 * The presence API over the screen's sync session.
 */
class SyncMemberPresenceClient : BelsarioMemberPresenceClient {

    /**
     * Maps each subscriber function to the IPresenceCallback wrapper made for it, so that
     * unsubscribe can find the wrapper to remove. The key is the function object itself, so
     * unsubscribing needs that same object.
     */
    private val callbacks = HashMap<(PresenceEventResult) -> Unit, IChannelProvider.IPresenceCallback>()

    private val syncController get() = ScreenController.getInstance().syncController

    /**
     * Before ScreenController.init has run there is no controller, and a new empty list is
     * returned.
     */
    override fun getMembers(): MutableList<BelsarioDevice> = syncController?.members ?: mutableListOf()

    override fun subscribe(onPresenceChanged: (PresenceEventResult) -> Unit) {
        val callback = IChannelProvider.IPresenceCallback { onPresenceChanged(it) }
        callbacks[onPresenceChanged] = callback
        // With no controller yet, the wrapper is only recorded in the map, and nothing here
        // attaches it later.
        syncController?.addPresenceCallback(callback)
    }

    override fun unsubscribe(onPresenceChanged: (PresenceEventResult) -> Unit) {
        callbacks.remove(onPresenceChanged)?.let { syncController?.removePresenceCallback(it) }
    }
}
