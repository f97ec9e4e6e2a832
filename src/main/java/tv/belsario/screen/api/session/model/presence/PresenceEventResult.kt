/*
 * Pairs a presence change with its device; toString includes the device's shortened text.
 */
package tv.belsario.screen.api.session.model.presence

import tv.belsario.screen.api.session.model.device.BelsarioDevice

data class PresenceEventResult(
    val event: PresenceEvent,
    val device: BelsarioDevice
) {
    override fun toString(): String {
        return "event=$event, device=$device"
    }
}
