/*
 * Holds one video entry as string properties plus an int row type, each with a getter and a
 * setter. The grid adapters read displayName and thumbnail to draw a cell, and viewType to tell a
 * video from an ad placeholder.
 */
package com.dravivio.gujaratistatus.utilsfile;

/** One video of the server's list; viewType 1 is a video, 2 an ad row. */
public class VideoItem {
    private String videoId;
    private String displayName;
    private String thumbnail;
    private String videoName;
    /**
     * The counts are held as text, so a caller that needs numbers must parse them.
     */
    private String views;
    private String downloads;
    /**
     * It is 0 until set, which differs from the ad type, so such an item binds as a video.
     */
    private int viewType;

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getVideoName() {
        return videoName;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public String getViews() {
        return views;
    }

    public void setViews(String views) {
        this.views = views;
    }

    public String getDownloads() {
        return downloads;
    }

    public void setDownloads(String downloads) {
        this.downloads = downloads;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }
}
