/*
 * Holds the description of one video item (identifiers, display text, live and DVR flags, stream
 * and DRM settings, two free-form JSON objects and a list of tracks) and passes it between Android
 * components as a Parcelable. Every constructor ends up in the no-argument one, which gives each
 * field an empty string, false, an empty JSON object or an empty list, and the longer constructors
 * then overwrite selected fields. writeToParcel and the private Parcel constructor must handle the
 * fields in exactly the same order, because a Parcel carries values without names. Equality and
 * hashing look only at the GUID.
 */
package tv.belsario.screen.api.messages;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class VideoInfo implements Parcelable {

    private String guid;        // Video GUID to be used to identify this content
    private String luid;
    private String title;
    private String subtitle;
    private String description;
    private boolean live;
    private boolean dvrSupported;
    private String imageUrl;
    /**
     * Free-form JSON that crosses a Parcel as its text form and is parsed again on the way in.
     */
    private JSONObject customMetadata;
    private String videoUrl;
    private JSONObject customStreamInfo;
    private String protocolType;
    private String drmType;
    private String drmLicenseUrl;
    private String drmCustomData;
    private List<VideoTrackInfo> tracks;

    /**
     * Gives every field a non-null starting value, so a fresh object can be read, copied, printed
     * or parcelled without null checks.
     */
    public VideoInfo() {
        guid = "";
        luid = "";
        title = "";
        subtitle = "";
        description = "";
        live = false;
        dvrSupported = false;
        imageUrl = "";
        customMetadata = new JSONObject();
        videoUrl = "";
        customStreamInfo = new JSONObject();
        protocolType = "";
        drmType = "";
        drmLicenseUrl = "";
        drmCustomData = "";
        tracks = new ArrayList<>();
    }

    public VideoInfo(String videoGUID) {
        this();
        guid = videoGUID;
    }

    public VideoInfo(String videoGUID, boolean isLive) {
        this(videoGUID);
        live = isLive;
    }

    public VideoInfo(String videoGUID, String videoURL, boolean isLive) {
        this(videoGUID, isLive);
        videoUrl = videoURL;
    }

    public VideoInfo(String videoGUID, String videoTitle, String videoURL, boolean isLive) {
        this(videoGUID, isLive);
        title = videoTitle;
        videoUrl = videoURL;
    }

    public VideoInfo(String videoGUID, String videoTitle, String videoSubtitle, String videoImageURL, String videoURL, boolean isLive) {
        this(videoGUID, isLive);
        title = videoTitle;
        subtitle = videoSubtitle;
        imageUrl = videoImageURL;
        videoUrl = videoURL;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes the caller makes to that
     * list show up here too.
     */
    public VideoInfo(String videoGUID, String videoTitle, String videoSubtitle, String videoImageURL, String videoURL, boolean isLive, List<VideoTrackInfo> videoTracks) {
        this(videoGUID, isLive);
        title = videoTitle;
        subtitle = videoSubtitle;
        imageUrl = videoImageURL;
        videoUrl = videoURL;
        tracks = videoTracks;
    }

    /**
     * Reads values back in the order writeToParcel wrote them; if either method's order changes
     * alone, each value lands in the wrong field.
     */
    private VideoInfo(Parcel in) {
        guid = in.readString();
        luid = in.readString();
        title = in.readString();
        subtitle = in.readString();
        description = in.readString();
        // Booleans travel as one byte, 1 for true and 0 for false, and any nonzero byte reads back
        // as true.
        live = in.readByte() != 0;
        dvrSupported = in.readByte() != 0;
        imageUrl = in.readString();
        // If the stored text does not parse as a JSON object, the field falls back to an empty
        // object instead of failing the whole read.
        try {
            customMetadata = new JSONObject(in.readString());
        } catch (JSONException ignore) {
            customMetadata = new JSONObject();
        }
        videoUrl = in.readString();
        try {
            customStreamInfo = new JSONObject(in.readString());
        } catch (JSONException ignore) {
            customStreamInfo = new JSONObject();
        }
        protocolType = in.readString();
        drmType = in.readString();
        drmLicenseUrl = in.readString();
        drmCustomData = in.readString();
        // readList adds the parcelled elements into the list it is given, so the list is created
        // empty first.
        tracks = new ArrayList<>();
        in.readList(tracks, List.class.getClassLoader());
    }

    /**
     * Android rebuilds instances from a Parcel through this public static field; newArray supplies
     * typed arrays of the requested size.
     */
    public static final Parcelable.Creator<VideoInfo> CREATOR = new Parcelable.Creator<VideoInfo>() {
        @Override
        public VideoInfo createFromParcel(Parcel in) {
            return new VideoInfo(in);
        }

        @Override
        public VideoInfo[] newArray(int size) {
            return new VideoInfo[size];
        }
    };

    /**
     * Builds a separate object field by field: the immutable strings are shared, each JSON object
     * is cloned by printing and re-parsing its text, and the track list becomes a new list holding
     * the same track objects.
     */
    public VideoInfo copy() {

        VideoInfo newVideoInfo = new VideoInfo();

        newVideoInfo.setGUID(guid);
        newVideoInfo.setLUID(luid);
        newVideoInfo.setTitle(title);
        newVideoInfo.setSubtitle(subtitle);
        newVideoInfo.setDescription(description);
        newVideoInfo.setLive(live);
        newVideoInfo.setDVRSupported(dvrSupported);
        newVideoInfo.setImageURL(imageUrl);
        newVideoInfo.setVideoURL(videoUrl);
        try {
            newVideoInfo.setCustomMetadata(new JSONObject(customMetadata.toString()));
            newVideoInfo.setCustomStreamInfo(new JSONObject(customStreamInfo.toString()));
        } catch (JSONException ignore) {
            // a JSONObject's own text always parses again
        }
        newVideoInfo.setProtocolType(protocolType);
        newVideoInfo.setDrmType(drmType);
        newVideoInfo.setDrmLicenseURL(drmLicenseUrl);
        newVideoInfo.setDrmCustomData(drmCustomData);
        // A null list stays null instead of being passed to the ArrayList copy constructor; a
        // non-null list is copied, so adding or removing tracks on one object leaves the other's
        // list unchanged.
        newVideoInfo.setTracks(tracks == null ? null : new ArrayList<>(tracks));

        return newVideoInfo;
    }

    public String getGUID() {
        return guid;
    }

    public void setGUID(String videoGUID) {
        this.guid = videoGUID;
    }

    public void setLUID(String videoLUID) {
        this.luid = videoLUID;
    }

    public String getLUID() {
        return luid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String videoTitle) {
        this.title = videoTitle;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String videoSubtitle) {
        this.subtitle = videoSubtitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String videoDescription) {
        this.description = videoDescription;
    }

    public boolean isLive() {
        return this.live;
    }

    public void setLive(boolean isLive) {
        this.live = isLive;
    }

    public boolean isDVRSupported() {return this.dvrSupported;}

    public void setDVRSupported(boolean isDVRSupported) {this.dvrSupported = isDVRSupported;}

    public String getImageURL() {
        return imageUrl;
    }

    public void setImageURL(String videoImageURL) {
        this.imageUrl = videoImageURL;
    }

    /**
     * Returns the stored object itself, so edits made through the returned reference change this
     * instance.
     */
    public JSONObject getCustomMetadata() {
        return this.customMetadata;
    }

    public void setCustomMetadata(JSONObject videoCustomMetadata) {
        this.customMetadata = videoCustomMetadata;
    }

    public String getVideoURL() {
        return this.videoUrl;
    }

    public void setVideoURL(String videoURL) {this.videoUrl = videoURL;}

    public JSONObject getCustomStreamInfo() {
        return customStreamInfo;
    }

    public void setCustomStreamInfo(JSONObject videoCustomStreamInfo) {
        this.customStreamInfo = videoCustomStreamInfo;
    }

    public String getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(String videoProtocolType) {
        this.protocolType = videoProtocolType;
    }

    public String getDrmType() {
        return drmType;
    }

    public void setDrmType(String videoDrmType) {
        this.drmType = videoDrmType;
    }

    public String getDrmLicenseURL() {
        return drmLicenseUrl;
    }

    public void setDrmLicenseURL(String videoDrmLicenseURL) {
        this.drmLicenseUrl = videoDrmLicenseURL;
    }

    public String getDrmCustomData() {
        return drmCustomData;
    }

    public void setDrmCustomData(String videoDrmCustomData) {
        this.drmCustomData = videoDrmCustomData;
    }

    /**
     * Stores the given reference, so this object and the caller share one list afterwards.
     */
    public void setTracks(List<VideoTrackInfo> videoTracks) {
        this.tracks = videoTracks;
    }

    public List<VideoTrackInfo> getTracks() {
        return this.tracks;
    }

    @Override
    public boolean equals(Object other) {
        // Two items are equal when their GUIDs match, whatever their other fields hold; two
        // objects with GUID "a" but different titles compare equal.
        if (other instanceof VideoInfo) {
            String otherVideoInfoGUID = ((VideoInfo) other).getGUID();
            return guid.equals(otherVideoInfoGUID);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, which keeps the two consistent in
        // hash-based collections; Objects.hashCode returns 0 for a null GUID.
        return Objects.hashCode(guid);
    }

    @Override
    @NonNull
    public String toString() {

        // Builds a multi-line dump for logs, indenting each field with a tab.
        return "\n\n" +
                "\tGUID             = " + guid + "\n" +
                "\tLUID            = " + luid + "\n" +
                "\tTitle            = " + title + "\n" +
                "\tSubtitle         = " + subtitle + "\n" +
                "\tDescription      = " + description.substring(0, Math.min(20, description.length())) + "\n" +
                "\tLive             = " + live + "\n" +
                "\tImage URL        = " + imageUrl + "\n" +
                "\tCustomMetadata   = " + customMetadata.toString() + "\n" +
                "\tVideo URL        = " + videoUrl + "\n" +
                "\tCustomStreamInfo = " + customStreamInfo.toString() + "\n" +
                "\tProtocol type    = " + protocolType + "\n" +
                "\tDRM type         = " + drmType + "\n" +
                "\tDRM License URL  = " + drmLicenseUrl + "\n" +
                "\tDRM custom data  = " + drmCustomData + "\n" +
                "\tTracks           = " + tracks;
    }

    public String toShortInlineString() {
        // %-12s pads a value on the right to at least 12 characters and never cuts a longer one;
        // an image URL of "a.png" gets 7 trailing spaces, while a 40-character video URL prints in
        // full.
        return String.format("guid=%s title=%s imageUrl=%-12s videoUrl=%-12s", guid, title, imageUrl, videoUrl);
    }

    @Override
    public int describeContents() {
        // Zero means the written data contains no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here fixes the read order in the Parcel constructor, so any field added
        // or moved must change both methods the same way.
        out.writeString(guid);
        out.writeString(luid);
        out.writeString(title);
        out.writeString(subtitle);
        out.writeString(description);
        out.writeByte((byte) (live ? 1 : 0));
        out.writeByte((byte) (dvrSupported ? 1 : 0));
        out.writeString(imageUrl);
        // JSON objects are written as their text and parsed back on read.
        out.writeString(customMetadata.toString());
        out.writeString(videoUrl);
        out.writeString(customStreamInfo.toString());
        out.writeString(protocolType);
        out.writeString(drmType);
        out.writeString(drmLicenseUrl);
        out.writeString(drmCustomData);
        // writeList writes each element with the Parcel's generic value writer, so each track must
        // be of a type a Parcel can write.
        out.writeList(tracks);
    }
}
