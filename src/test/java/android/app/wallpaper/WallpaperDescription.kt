// Stand-in for API 36's WallpaperDescription: Robolectric 4.18.1's ShadowWallpaperManager names it in
// its signatures, and the SDK 35 android-all jar lacks it, so WallpaperManager could not load.
package android.app.wallpaper

class WallpaperDescription
