/*
 * Draws a live wallpaper from a shared Resources object and turns touches into changes to it.
 * onSurfaceChanged creates or resizes Resources and calls draw. draw paints the backgrounds at the
 * launcher's horizontal offset, then the sprites, stamps and sparks with a matching shift, and
 * reposts itself on the main looper while visible. Hiding cancels the pending frame and stops the
 * sound, and showing first applies queued setting changes. Touches add fireworks, stamps and
 * sparks, wake or nudge sprites and play a sound.
 */
package com.elrito.halloweenpartylivewallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

/**
 * The wallpaper: its engine draws the backgrounds and sprites that Resources holds, about 30
 * frames a second while visible, and turns touches into fireworks, sparks, stamps and sounds.
 */
public class LiveWallpaperService extends WallpaperService {
    // Sparks, fireworks and stamps made by a finger are dropped after this many milliseconds.
    static final long TOUCH_LIFETIME = 2000;

    @Override
    public Engine onCreateEngine() {
        return new LiveWallpaperEngine();
    }

    class LiveWallpaperEngine extends Engine {
        /**
         * draw and each reposted frame run on the main looper. draw removes any pending frame
         * before posting, so at most one stays queued.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable drawRunner = new Runnable() {
            @Override
            public void run() {
                draw();
            }
        };
        private final Random randomGen = new Random();
        private Resources resources;
        private SurfaceHolder holder;
        private boolean visible;
        private int width, height;
        private float xOffset = 0.5f;
        private int xPrev, yPrev;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            setTouchEventsEnabled(true);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            this.holder = holder;
            this.width = width;
            this.height = height;
            // The first size loads everything. Later sizes, such as a rotation, ask the existing
            // Resources to rebuild for the new size.
            if (resources == null) {
                resources = Resources.getAnInstance(LiveWallpaperService.this, width, height);
            } else {
                resources.surfaceChanged(width, height);
            }
            // Paints one frame at once, and queues the next only if visibility has already been
            // reported true.
            draw();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            if (resources == null) {
                // Visibility may arrive before the first surface size; the flag is kept and the
                // loop starts from the next onSurfaceChanged.
                return;
            }
            if (visible) {
                // Apply what the settings screen changed while the wallpaper was hidden.
                resources.preferencesChange(resources.sharedPreferenceChanged);
                resources.sharedPreferenceChanged.clear();
                draw();
            } else {
                handler.removeCallbacks(drawRunner);
                resources.stopSound();
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            visible = false;
            handler.removeCallbacks(drawRunner);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
                                     int xPixelOffset, int yPixelOffset) {
            this.xOffset = xOffset;
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            if (resources == null || !resources.loaded) {
                return;
            }
            int x = (int) event.getX();
            int y = (int) event.getY();
            float density = getResources().getDisplayMetrics().density;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Adds up to five fireworks, cycling through the loaded ones: with two, k runs 0,
                // 1, 0, 1, 0, and with none the loop doesn't run. They sit in the sparks list, so
                // they expire like sparks.
                for (int i = 0; i < 5 && !resources.fireworks.isEmpty(); i++) {
                    int k = i % resources.fireworks.size();
                    resources.sparks.add(new Sprite(LiveWallpaperService.this, resources.fireworks.get(k),
                            resources.fireworksParameters.get(k), width, height, density, x, y, x, y));
                }
                if (!resources.stampsBtm.isEmpty()) {
                    int k = randomGen.nextInt(resources.stampsBtm.size());
                    resources.stamps.add(new Sprite(LiveWallpaperService.this, resources.stampsBtm.get(k),
                            resources.stampsParameters.get(k), width, height, density, x, y, x, y));
                }
                // Every sprite is made active, which wakes ones that had stopped; a spider under
                // the finger is also set spider-active.
                for (Sprite sprite : resources.sprites) {
                    sprite.setActive(true);
                    if (sprite.getSpriteType() == SpriteType.SPIDER && isUnder(sprite, x, y)) {
                        sprite.setSpiderActive(true);
                    }
                }
                resources.playSound(LiveWallpaperService.this);
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (!resources.sparksBtm.isEmpty()) {
                    // Each move adds one random spark running from the previous point to this one.
                    int k = randomGen.nextInt(resources.sparksBtm.size());
                    resources.sparks.add(new Sprite(LiveWallpaperService.this, resources.sparksBtm.get(k),
                            resources.sparksParameters.get(k), width, height, density, xPrev, yPrev, x, y));
                }
                for (Sprite sprite : resources.sprites) {
                    if (isUnder(sprite, x, y)) {
                        // A sprite under the finger gets a quarter of the move with a counter of
                        // 4, so a 40 px move gives 10. Integer division drops remainders, so a 3
                        // px move gives 0.
                        sprite.setTempXDirection((x - xPrev) / 4);
                        sprite.setTempYDirection((y - yPrev) / 4);
                        sprite.setTempCounter(4);
                    }
                }
            }
            xPrev = x;
            yPrev = y;
        }

        private boolean isUnder(Sprite sprite, int x, int y) {
            // Sprites placed by position are drawn with the padding shift added, so the hit box
            // adds it too. The box is half-open: it includes the left and top edges but not the
            // right and bottom ones.
            int left = sprite.getXPosition() + (sprite.getSpriteParameters().getPosition() != null ? shift() : 0);
            return x >= left && x < left + sprite.getWidth()
                    && y >= sprite.getYPosition() && y < sprite.getYPosition() + sprite.getHeight();
        }

        // How far the background stands from centred, the padding that sprites placed by
        // position move with it.
        private int shift() {
            // With width 1080, backWidth 3840 and xOffset 0.4: (1080 - 3840) * -0.1 = 276.
            return (int) ((width - resources.backWidth) * (xOffset - 0.5f));
        }

        private void draw() {
            // Until the art is loaded no canvas is locked, but the loop still reschedules, so
            // drawing begins once loading ends.
            Canvas canvas = resources.loaded ? holder.lockCanvas() : null;
            if (canvas != null) {
                for (Map.Entry<String, Bitmap> ground : resources.groundsNamesBitmaps.entrySet()) {
                    Bitmap bitmap = ground.getValue();
                    // Names with _top pin to the top, names with _bottom to the bottom, and others
                    // centre vertically. Horizontally, a 3840 wide image on a 1080 screen lands at
                    // x 0 at offset 0, -1380 at 0.5 and -2760 at 1.
                    float top = ground.getKey().contains("_top") ? 0
                            : ground.getKey().contains("_bottom") ? height - bitmap.getHeight()
                            : (height - bitmap.getHeight()) / 2f;
                    canvas.drawBitmap(bitmap, (width - bitmap.getWidth()) * xOffset, top, null);
                }
                int shift = shift();
                for (Sprite sprite : resources.sprites) {
                    sprite.render(canvas, shift);
                }
                renderTouched(canvas, resources.stamps, shift);
                renderTouched(canvas, resources.sparks, shift);
                holder.unlockCanvasAndPost(canvas);
            }
            // draw is also called from onSurfaceChanged and onVisibilityChanged while a frame may
            // be queued; removing first keeps a single chain of frames.
            handler.removeCallbacks(drawRunner);
            if (visible) {
                handler.postDelayed(drawRunner, 1000 / 30);
            }
        }

        // Draws the sprites a finger made, then drops those older than TOUCH_LIFETIME.
        private void renderTouched(Canvas canvas, ArrayList<Sprite> touched, int shift) {
            for (Sprite sprite : touched) {
                sprite.render(canvas, shift);
            }
            long now = System.currentTimeMillis();
            // Walking backwards lets remove(i) run without skipping the next element. Age is
            // wall-clock time since the sprite started, and only more than 2000 ms counts as
            // expired.
            for (int i = touched.size() - 1; i >= 0; i--) {
                if (now - touched.get(i).getStarted() > TOUCH_LIFETIME) {
                    touched.remove(i);
                }
            }
        }
    }
}
