/*
 * The identity and descriptive fields a screen announces. The uuid is fixed at construction, and
 * the rest are public fields filled in afterwards. For a uuid abc, getId gives
 * uuid:abc::urn:belsario-tv:service:screen:1, while getShortUSN returns just abc.
 */
package tv.belsario.screen.discovery;

/**
 * What this screen announces of itself.
 */
public class ScreenServiceInfo {

    private static final String SERVICE_URN = "urn:belsario-tv:service:screen:1";

    private final String uuid;

    public String friendlyName;
    public String internalIp;
    public String deviceMake;
    public String deviceModel;
    public String serialNumber;

    public ScreenServiceInfo(String uuid) {
        this.uuid = uuid;
    }

    /**
     * @return the USN: uuid:&lt;uuid&gt;::&lt;service urn&gt;
     */
    public String getId() {
        return "uuid:" + uuid + "::" + SERVICE_URN;
    }

    public String getShortUSN() {
        return uuid;
    }
}
