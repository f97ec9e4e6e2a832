/*
 * Holds fixed build constants: application id, build type, debug and logging flags, version name
 * and version code.
 */
package app.build;

public final class BuildInfo {
    public static final String APPLICATION_ID = "tv.belsario.screen";

    public static final String BUILD_TYPE = "release";

    public static final boolean DEBUG = false;

    public static final boolean LOGGING_ENABLED = false;

    public static final String VERSION_NAME = "4.3.0-rc5-presence-api";

    public static final int VERSION_CODE = 79;
}
