/*
 * Device description; its equality and hashing compare all six fields.
 */
package tv.belsario.screen.api.session.model.device

data class BelsarioDevice(
        val deviceId : String,
        val friendlyName : String,
        val modelName : String,
        val modelNumber: String,
        val manufacturer : String,
        val deviceType: BelsarioDeviceType
){
    /**
     * Shows only name, type and id, leaving out the model fields and the manufacturer.
     */
    override fun toString(): String {
        return "(friendlyName='$friendlyName', deviceType=$deviceType, deviceId='$deviceId')"
    }
}
