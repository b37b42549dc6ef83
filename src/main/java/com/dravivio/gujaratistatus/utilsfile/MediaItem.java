/*
 * Holds one entry of a downloaded-file list as plain properties, each with a getter and a setter.
 * The list adapter reads name for the row text and viewType to choose between a file row and an ad
 * placeholder.
 */
package com.dravivio.gujaratistatus.utilsfile;

/** One file of the download folder; viewType 1 is a file, 2 an ad row. */
public class MediaItem {
    private String id;
    private String name;
    private String thumbnail;
    private String url;
    private String status;
    /**
     * It is 0 until set, which differs from the ad type, so an item whose type was never set binds
     * as a file.
     */
    private int viewType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }
}
