/*
 * Converts video playback data to and from the JSON body of sync messages. Each add method puts
 * one nested object under a fixed key into the message object it is given and returns that same
 * object, so several calls can fill one message. Each parse method reads those keys back into
 * VideoInfo, VideoStatus or CustomEvent. Writers and readers use the same key names ("vinfo",
 * "vinfoext", "vstatus"). parseVideoInfo also reads extension keys that addVideoInfoExt never
 * writes. All methods are static and share no state.
 */
package tv.belsario.screen.sync;

import java.util.Locale;

import org.json.JSONObject;

import tv.belsario.metrics.MetricsProperties;
import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.SenderInfo;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

public class SyncMessageJson {

    /**
     * Log tag the parse methods pass to Logger when they report a failure or the parsed result.
     */
    public static final String TAG = "VZBSDK_SyncMessageJson";

    /**
     * video info json
     */
    public static JSONObject addVideoInfo(JSONObject msgObject, VideoInfo videoInfo) {
        JSONObject vinfo = new JSONObject();
        try {
            vinfo.put("id", videoInfo.getGUID());
            vinfo.put("url", videoInfo.getVideoURL());
            vinfo.put("islive", videoInfo.isLive());

            msgObject.put("vinfo", vinfo);

            return msgObject;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when building the nested object throws. The caller then gets null instead
        // of its message, so any further use of the result must check for null.
        return null;
    }

    /**
     * Writes a subset of the "vinfoext" keys that parseVideoInfo reads: cue points, custom
     * metadata, protocol and DRM fields are not written. On failure the message is still returned,
     * possibly without "vinfoext".
     */
    public static JSONObject addVideoInfoExt(JSONObject msgObject, VideoInfo videoInfo) {
        try {
            JSONObject vinfo_ext = new JSONObject();
            // With org.json, putting a null value removes the key, so a video without a title
            // simply has no "title" entry.
            vinfo_ext.put("title", videoInfo.getTitle());
            vinfo_ext.put("desc", videoInfo.getDescription());
            vinfo_ext.put("imgurl", videoInfo.getImageURL());
            vinfo_ext.put("isdvrsupported", videoInfo.isDVRSupported());

            msgObject.put("vinfoext", vinfo_ext);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msgObject;
    }

    /**
     * video status json
     */
    public static JSONObject addVideoStatus(JSONObject msgObject, VideoStatus videoStatus) {
        JSONObject vstatus = new JSONObject();
        try {
            vstatus.put("id", videoStatus.mGUID);
            // A null playback status throws here, so the method returns null. parseVideoStatus
            // maps this text back through PlaybackStatus.valueOf after uppercasing it.
            vstatus.put("st", videoStatus.mPlaybackStatus.toString());
            vstatus.put("du", videoStatus.getDuration());
            vstatus.put("po", videoStatus.getPosition());

            msgObject.put("vstatus", vstatus);

            return msgObject;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * ad status json
     */
    public static JSONObject addAdStatus(JSONObject msgObject, AdStatus adStatus) {
        JSONObject adStatusJson = new JSONObject();
        try {
            adStatusJson.put("id", adStatus.mGUID);
            adStatusJson.put("st", adStatus.mPlaybackStatus.toString());
            adStatusJson.put("du", adStatus.getDuration());
            adStatusJson.put("po", adStatus.getPosition());
            // Only ad status carries the quartile, and parseVideoStatus never reads ad status.
            adStatusJson.put("qu", adStatus.mQuartile);

            msgObject.put("adstatus", adStatusJson);

            return msgObject;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @SuppressWarnings("squid:S3776") // disabling cognitive complexity warning
    public static VideoStatus parseVideoStatus(
            JSONObject msgObject) {

        // Starts from a default VideoStatus, so a missing "vstatus" or a missing key leaves that
        // field at its default. A wrongly typed value makes the whole result null.
        VideoStatus videoStatus = new VideoStatus();
        try {
            if (msgObject.has("vstatus")) {
                JSONObject vstatus = msgObject.getJSONObject("vstatus");

                if (vstatus.has("id")) {
                    videoStatus.mGUID = vstatus.getString("id");
                }
                if (vstatus.has("du")) {
                    // getInt accepts numeric strings and truncates fractions, so "du": 12.7
                    // becomes 12.
                    videoStatus.setDuration(vstatus.getInt("du"));
                }
                if (vstatus.has("po")) {
                    videoStatus.setPosition(vstatus.getInt("po"));
                }
                if (vstatus.has("st")) {
                    String jsPlayerState = vstatus.getString("st");
                    // Locale.ROOT keeps case mapping independent of the device language, so
                    // "paused" always becomes "PAUSED". Text that names no constant makes valueOf
                    // throw, and the method returns null.
                    videoStatus.mPlaybackStatus = PlaybackStatus.valueOf(jsPlayerState.toUpperCase(Locale.ROOT));
                }
            }
        } catch (Exception e) {
            Logger.w(TAG, e.getLocalizedMessage());
            return null;
        }

        return videoStatus;
    }

    public static VideoInfo parseVideoInfo(JSONObject msgObject) {
        // An object without "vinfo" or "vinfoext" yields a default VideoInfo, not null.
        VideoInfo videoInfo = new VideoInfo();

        try {
            if (msgObject.has("vinfo")) {
                JSONObject vinfo = msgObject.getJSONObject("vinfo");

                if (vinfo.has("id")) {
                    videoInfo.setGUID(vinfo.getString("id"));
                }
                if (vinfo.has("url")) {
                    videoInfo.setVideoURL(vinfo.getString("url"));
                }
                if (vinfo.has("islive")) {
                    videoInfo.setLive(vinfo.getBoolean("islive"));
                }
            }
            if (msgObject.has("vinfoext")) {
                JSONObject vinfoExt = msgObject.getJSONObject("vinfoext");
                if (vinfoExt.has("title")) {
                    videoInfo.setTitle(vinfoExt.getString("title"));
                }
                if (vinfoExt.has("desc")) {
                    videoInfo.setDescription(vinfoExt.getString("desc"));
                }
                if (vinfoExt.has("imgurl")) {
                    videoInfo.setImageURL(vinfoExt.getString("imgurl"));
                }
                if (vinfoExt.has("isdvrsupported")) {
                    videoInfo.setDVRSupported(vinfoExt.getBoolean("isdvrsupported"));
                }
                // A "cuepoints" entry is accepted but its content is not read.
                if (vinfoExt.has("cuepoints")) {
                    // ignore cue point objects
                }
                if (vinfoExt.has("custommetadata")) {
                    // optJSONObject yields null when the value is not an object, so a malformed
                    // "custommetadata" is skipped instead of failing the parse, unlike the
                    // getString fields above.
                    JSONObject customMetadata = vinfoExt.optJSONObject("custommetadata");
                    if (customMetadata != null) {
                        videoInfo.setCustomMetadata(customMetadata);
                    }
                }
                if (vinfoExt.has("protocoltype")) {
                    videoInfo.setProtocolType(vinfoExt.getString("protocoltype"));
                }
                if (vinfoExt.has("drmtype")) {
                    videoInfo.setDrmType(vinfoExt.getString("drmtype"));
                }
                if (vinfoExt.has("drmlicenseurl")) {
                    videoInfo.setDrmLicenseURL(vinfoExt.getString("drmlicenseurl"));
                }
                if (vinfoExt.has("drmcustomdata")) {
                    videoInfo.setDrmCustomData(vinfoExt.getString("drmcustomdata"));
                }
                if (vinfoExt.has("customstreaminfo")) {
                    JSONObject customStreamInfo = vinfoExt.optJSONObject("customstreaminfo");
                    if (customStreamInfo != null) {
                        videoInfo.setCustomStreamInfo(customStreamInfo);
                    }
                }
            }
        } catch (Exception e) {
            Logger.w(TAG, e.getLocalizedMessage());
            return null;
        }

        // Logs the fully parsed info at debug level; failed parses return before this line.
        Logger.d(TAG, videoInfo.toString());

        return videoInfo;
    }

    public static CustomEvent parseCustomEvent(JSONObject msgObject) {
        try {
            // A missing or non-object "einfo" means the message holds no custom event, so null is
            // returned without logging.
            JSONObject eInfo = msgObject.optJSONObject("einfo");
            if (eInfo == null) {
                return null;
            }

            CustomEvent newEvent = new CustomEvent();
            newEvent.fromJSON(eInfo);

            // Sender details are optional: without "remoteinfo" the event keeps whatever sender
            // info fromJSON left it with.
            JSONObject remoteInfo = msgObject.optJSONObject("remoteinfo");
            if (remoteInfo != null) {
                newEvent.setSenderInfo(parseSenderInfo(remoteInfo));
            }

            return newEvent;
        } catch (Exception e) {
            // Any failure in CustomEvent.fromJSON or in reading the sender is logged with its
            // stack and turned into null.
            Logger.e(TAG, "Exception occurred while reading CustomEvent from sync message body", e);
            return null;
        }
    }

    private static SenderInfo parseSenderInfo(JSONObject remoteInfo) {
        // optString returns an empty string for an absent key, so each SenderInfo field is empty
        // rather than null when the sender omits it. The key names come from the metrics property
        // keys, so sync messages and metrics use the same names.
        String friendlyName = remoteInfo.optString(MetricsProperties.Key.REMOTE_FRIENDLY_NAME.toString());
        String deviceId = remoteInfo.optString(MetricsProperties.Key.REMOTE_DEVICE_ID.toString());
        String deviceType = remoteInfo.optString(MetricsProperties.Key.REMOTE_DEVICE_TYPE.toString());
        String sessionId = remoteInfo.optString(MetricsProperties.Key.REMOTE_NETWORK_SESSION_ID.toString());

        return new SenderInfo(friendlyName, deviceId, deviceType, sessionId);
    }

}
