package com.elrito.halloweenpartylivewallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The wallpaper host's part in the tests and the start (a SurfaceHolder that draws on a bitmap,
 * frames and touches), and the placeholder art of src/assets with the colours it is drawn in.
 */
final class Host {
    /**
     * ARGB colours the placeholder art is painted in; the tests look for them on the drawn bitmap.
     */
    static final int BACKGROUND = 0xFF20183C;
    static final int BAT = 0xFFE040FB;
    static final int SPIDER = 0xFF76FF03;
    static final int PUMPKIN = 0xFFFF9100;

    private Host() {
    }

    static SurfaceHolder surface(Bitmap bitmap) {
        // Only lockCanvas is answered. Every other method, unlockCanvasAndPost included, does
        // nothing, so the frame stays on the bitmap.
        return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("lockCanvas") ? new Canvas(bitmap) : null);
    }

    /** Lets the engine's frame loop run for count frames. */
    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            // Each step advances the main looper's clock by one frame delay, so one posted draw
            // runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000 / 30));
        }
    }

    static void touch(WallpaperService.Engine engine, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        engine.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** How many of the wallpaper's sprites are made from the named art. */
    static int count(Resources resources, String name) {
        int count = 0;
        for (Sprite sprite : resources.sprites) {
            count += sprite.getSpriteParameters().getName().equals(name) ? 1 : 0;
        }
        return count;
    }

    /** The name of the art file that starts with the prefix. */
    static String art(String prefix) {
        // Takes the first match in the listing, whose order File.list does not fix, so a prefix
        // should match a single file.
        for (String name : new File("src/assets").list()) {
            if (name.startsWith(prefix)) {
                return name;
            }
        }
        throw new AssertionError("no art " + prefix);
    }

    static byte[] artBytes(String name) throws Exception {
        return Files.readAllBytes(new File("src/assets", name).toPath());
    }
}
