package com.dravivio.gujaratistatus.utilsfile;

/** One wallpaper; type 1 is a wallpaper, 2 an ad row. */
public class WallpaperItem {
    private String image;
    private int type;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
