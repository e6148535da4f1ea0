/*
 * Measures and lays out the settings screen's decor view at exactly 1080 by 1920 and draws it to a
 * bitmap. It then brings a wallpaper engine up in the host's order and runs 40 frames, a press at
 * the screen centre, five moves of 40 px right and 20 down with a frame before each, a release and
 * three frames. After hiding the engine it prints the loaded backgrounds, each sprite's count and
 * the tracks, then saves the wallpaper bitmap.
 */
package com.elrito.halloweenpartylivewallpaper;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not a test: runs the settings screen and the wallpaper under Robolectric, the Android
 * host here, and writes what they show to PNGs under target/. It plays the wallpaper host's part:
 * a surface over a bitmap, visibility, frames, a tap and a short drag.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private WallpaperService.Engine engine;

    @Test
    public void start() throws Exception {
        View screen = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        Bitmap settings = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(settings));
        write(settings, "settings.png");

        // Any track a press hands to a player is given a 1000 ms length.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Bitmap wallpaper = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        SurfaceHolder holder = Host.surface(wallpaper);
        engine = Robolectric.setupService(LiveWallpaperService.class).onCreateEngine();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 1920);
        engine.onVisibilityChanged(true);
        Host.frames(40);
        Host.touch(engine, MotionEvent.ACTION_DOWN, 540, 960);
        for (int i = 1; i <= 5; i++) {
            Host.frames(1);
            Host.touch(engine, MotionEvent.ACTION_MOVE, 540 + 40 * i, 960 + 20 * i);
        }
        // The release only updates the last point; the engine acts on presses and moves.
        Host.touch(engine, MotionEvent.ACTION_UP, 740, 1060);
        Host.frames(3);
        // Hiding ends the frame loop and the sound before the results are read.
        engine.onVisibilityChanged(false);

        // Resources is already loaded by the engine, so these arguments are expected to go unused.
        Resources resources = Resources.getAnInstance(null, 0, 0);
        System.out.println("Backgrounds: " + resources.groundsNamesBitmaps.keySet());
        for (String name : resources.names) {
            if (name.startsWith("sprite_")) {
                System.out.println("Sprite: " + name + " x" + Host.count(resources, name));
            } else if (name.contains("_sound_") || name.contains("sound_") || name.contains("_sound")) {
                System.out.println("Track: " + name);
            }
        }
        write(wallpaper, "wallpaper.png");
    }

    private static void write(Bitmap bitmap, String name) throws Exception {
        // The target directory must already exist; FileOutputStream does not create it.
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file.getAbsolutePath());
    }
}
