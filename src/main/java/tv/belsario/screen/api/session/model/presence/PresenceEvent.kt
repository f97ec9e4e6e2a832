/*
 * Kinds of presence change: a device joining or leaving.
 */
package tv.belsario.screen.api.session.model.presence

enum class PresenceEvent{
    JOIN,LEAVE
}
