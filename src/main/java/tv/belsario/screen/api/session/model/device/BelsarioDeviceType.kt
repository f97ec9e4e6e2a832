/*
 * Closed set of device platforms that each BelsarioDevice carries, including UNKNOWN.
 */
package tv.belsario.screen.api.session.model.device

enum class BelsarioDeviceType{
    ANDROID_MOBILE, IOS, UNKNOWN
}
