/*
 * Holds an image's media id, source path, working path, rotation, filter index and time stamp, and
 * converts it to and from a JSON object string. fromLocalImage seeds an entry from a media-store
 * image. toJson and fromJson round-trip every field except timeStamp, which neither of them writes
 * or reads.
 */
package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ImageEntry extends AbstractEntity {
    public static final int ID_INVALID = -1;
    public static final int ID_ADD = -2;

    public long id;
    public String originalPath;
    public String actualPath;
    public int rotation;
    public int filterIndex;
    public long timeStamp;

    public static ImageEntry fromLocalImage(LocalImage image) {
        final ImageEntry ie = new ImageEntry();
        ie.id = image.id;
        // Both paths start out the same, and rotation and filterIndex stay 0.
        ie.originalPath = ie.actualPath = image.data;
        ie.timeStamp = image.timeStamp;
        return ie;
    }

    public static ImageEntry fromJson(String ieJson) {
        ImageEntry entry;
        try {
            final JSONObject jo = new JSONObject(ieJson);
            entry = new ImageEntry();
            // The opt getters give defaults for missing keys (0, or an empty string), so only text
            // that is not a valid JSON object reaches the catch and yields null.
            entry.id = jo.optLong("id");
            entry.originalPath = jo.optString("originalPath");
            entry.actualPath = jo.optString("actualPath");
            entry.rotation = jo.optInt("rotation");
            entry.filterIndex = jo.optInt("filterIndex");
        } catch (JSONException e) {
            LogUtils.d("Failed to parse string to Json: " + ieJson);
            e.printStackTrace();
            entry = null;
        }
        return entry;
    }

    public String toJson() {
        String s;
        try {
            // timeStamp is not written, so an entry passed through toJson and then fromJson comes
            // back with timeStamp 0.
            s = new JSONStringer().object().key("id").value(id).key("originalPath")
                    .value(originalPath).key("actualPath").value(actualPath).key("rotation")
                    .value(rotation).key("filterIndex").value(filterIndex).endObject().toString();
        } catch (JSONException e) {
            LogUtils.d("Failed to convert an ImageEntry to json: " + ImageEntry.this.toString());
            e.printStackTrace();
            s = null;
        }
        return s;
    }

    public static List<ImageEntry> parseFilterStringList(List<String> filterStrings) {
        List<ImageEntry> result = new ArrayList<ImageEntry>();
        // An entry that fails to parse is added as null, so the result stays aligned index for
        // index with filterStrings.
        for (String str : filterStrings) {
            ImageEntry ie = ImageEntry.fromJson(str);
            result.add(ie);
        }
        return result;
    }

    @Override
    public String toString() {
        return getClass().getName() + "\r\n{\r\nid: " + id + ", \r\noriginalPath: "
                + originalPath + ", \r\nactualPath: " + actualPath + ", \r\nrotation: " + rotation
                + ", \r\nfilterIndex: " + filterIndex + ", \r\ntimeStamp:" + timeStamp + "\r\n}";
    }
}
