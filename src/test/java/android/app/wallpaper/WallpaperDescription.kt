// For the host only: Robolectric 4.18.1's wallpaper shadow names this Android 16 class, which the
// Android 15 classes lack; setting a wallpaper can't run under Robolectric without the name.
package android.app.wallpaper

class WallpaperDescription
