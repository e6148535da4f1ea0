package com.elrito.halloweenpartylivewallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

/**
 * The wallpaper host's part in the tests and the start (a SurfaceHolder that draws on a bitmap),
 * and the placeholder art of src/assets with the colours it is drawn in.
 */
final class Host {
    static final int BACKGROUND = 0xFF20183C;
    static final int BAT = 0xFFE040FB;
    static final int SPIDER = 0xFF76FF03;
    static final int PUMPKIN = 0xFFFF9100;

    private Host() {
    }

    static SurfaceHolder surface(Bitmap bitmap) {
        return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("lockCanvas") ? new Canvas(bitmap) : null);
    }

    /** The name of the art file that starts with the prefix. */
    static String art(String prefix) {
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
