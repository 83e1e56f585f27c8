/*
 * Holds one app entry read from a JSON object, with plain getters and setters over its fields.
 * fromJson is how the shown code fills it: it copies each key that is present into the matching
 * setter, so any absent key leaves that field at its default. The class is Serializable, so an
 * entry can be passed whole wherever Java serialization is used, and isSpecialType derives a flag
 * from the type field.
 */
package com.talvetix.android.im;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppItem implements Serializable {

    private String name;
    private String label;
    private String icon;
    private String url;
    private int version;
    private String color;
    private int orientation;
    private String coverImg;
    private int type;
    private boolean cache;
    /**
     * These are the values fromJson keeps when the key is absent: unit is empty, rank is 1 and
     * playCount is 0. The other fields start at null, 0 or false.
     */
    private String unit = "";
    private int rank = 1;
    private long playCount = 0;
    private long id;

    /**
     * Never returns null. A failure, including a null data that throws NullPointerException at the
     * first has call, is caught and printed, and the fields set before it stay set. For example,
     * {"id":5,"orientation":"x","type":2} sets id to 5, then getInt fails on "x", so type stays 0.
     */
    public static AppItem fromJson(JSONObject data) {
        AppItem item = new AppItem();
        try {
            if (data.has("id")) {
                // id is read with getInt and then widened to long, so the value passes through int
                // first.
                item.setId(((long) data.getInt("id")));
            }
            if (data.has("url")) {
                // A string is stored as it is, and an object or array is stored as its JSON text,
                // so {"a":1} becomes the string {"a":1}. Any other kind of value, such as a
                // number, leaves url unset.
                Object urlObj = data.get("url");
                String url;
                if (urlObj instanceof String) {
                    url = data.getString("url");
                    item.setUrl(url);
                } else if (urlObj instanceof JSONObject) {
                    url = data.getJSONObject("url").toString();
                    item.setUrl(url);
                } else if (urlObj instanceof JSONArray) {
                    url = data.getJSONArray("url").toString();
                    item.setUrl(url);
                }
            }
            if (data.has("cover_img")) {
                item.setCoverImg(data.getString("cover_img"));
            }
            if (data.has("name")) {
                item.setName(data.getString("name"));
            }
            if (data.has("icon")) {
                item.setIcon(data.getString("icon"));
            }
            if (data.has("label")) {
                item.setLabel(data.getString("label"));
            }
            if (data.has("orientation")) {
                item.setOrientation(data.getInt("orientation"));
            }
            if (data.has("type")) {
                item.setType(data.getInt("type"));
            }
            if (data.has("color")) {
                item.setColor(data.getString("color"));
            }
            if (data.has("version")) {
                item.setVersion(data.getInt("version"));
            }

            if (data.has("cache")) {
                item.setCache(data.getBoolean("cache"));
            }

            if(data.has("unit")) {
                item.setUnit(data.getString("unit"));
            }

            if(data.has("rank")) {
                item.setRank(data.getInt("rank"));
            }

            if(data.has("playCount")) {
                item.setPlayCount(data.getLong("playCount"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    public long getId() {
        return id;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCache(boolean cache) {
        this.cache = cache;
    }

    public String getName() {
        return name;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setPlayCount(long playCount) {
        this.playCount = playCount;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getUrl() {
        return url;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getIcon() {
        return icon;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public int getType() {
        return type;
    }

    public void setCoverImg(String coverImg) {
        this.coverImg = coverImg;
    }

    public String getColor() {
        return color;
    }

    public int getVersion() {
        return version;
    }

    public String getUnit() {
        return unit;
    }

    public int getRank() {
        return rank;
    }

    public long getPlayCount() {
        return playCount;
    }

    /**
     * True only when type equals 2, whether it came from a "type":2 key in fromJson or from
     * setType.
     */
    public boolean isSpecialType() {
        return type == 2;
    }

}
