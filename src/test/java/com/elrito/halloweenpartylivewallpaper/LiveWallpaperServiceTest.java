/*
 * Drives the wallpaper engine as a host would, on a 1080 by 1920 surface over a bitmap, and checks
 * pixels, the sprite lists in Resources and the media players made. setUp drops the Resources
 * singleton and brings the engine up in the host's order. It then fetches Resources at the same
 * size, so each test reads and alters the state the engine draws from. Frames come from idling the
 * main looper, and touches go straight to onTouchEvent. Sound stays off except in the sound test.
 */
package com.elrito.halloweenpartylivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The wallpaper's engine, driven as the host drives it, on a surface over a bitmap. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallpaperServiceTest {
    /**
     * Every media player shadow created, in order, filled by the create listener; started() reads
     * the last one.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private LiveWallpaperService service;
    private WallpaperService.Engine engine;
    private Bitmap screen;
    private Resources resources;

    @Before
    public void setUp() throws Exception {
        // Without the reset, the instance left by the previous test would carry its sprites,
        // sparks and settings into this one.
        resetResources();
        // Any data source is given a 1000 ms length until the sound test swaps in its own
        // provider.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // no sound but in the test of sound: a track left playing would outlive its test
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("volumeLevelEnabled", false).commit();

        service = Robolectric.setupService(LiveWallpaperService.class);
        engine = service.onCreateEngine();
        screen = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        SurfaceHolder holder = Host.surface(screen);
        // onCreate, onSurfaceCreated, onSurfaceChanged and onVisibilityChanged follow the host's
        // order. The size change is what loads Resources and draws the first frame.
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 1920);
        engine.onVisibilityChanged(true);
        // Same context and size as the engine's call, so the singleton already loaded is handed
        // back.
        resources = Resources.getAnInstance(service, 1080, 1920);
    }

    /** Drops the Resources singleton, so the next getAnInstance loads afresh. */
    private static void resetResources() throws Exception {
        Field instance = Resources.class.getDeclaredField("aResources");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        // Hiding removes the queued frame and stops the sound, so neither reaches the next test.
        engine.onVisibilityChanged(false);
        engine.onSurfaceDestroyed(null);
    }

    /**
     * Collects the distinct ARGB values on the bitmap, to be matched against the flat colours of
     * the placeholder art.
     */
    private static Set<Integer> colours(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        Set<Integer> colours = new HashSet<>();
        for (int pixel : pixels) {
            colours.add(pixel);
        }
        return colours;
    }

    @Test
    public void aFrameShowsTheBackgroundAndEverySprite() {
        Host.frames(1);
        Set<Integer> colours = colours(screen);
        assertTrue(colours.contains(Host.BACKGROUND));
        assertTrue(colours.contains(Host.BAT));
        assertTrue(colours.contains(Host.SPIDER));
        assertTrue(colours.contains(Host.PUMPKIN));
    }

    @Test
    public void aScrollMovesTheBackgroundAndThePlacedSpritesTogether() {
        // Only the pumpkin is left, so no other sprite can cover the probed pixels.
        resources.sprites.removeIf(sprite -> sprite.getSpriteType() != SpriteType.PUMPKIN);
        // the pumpkin stands 30% of the background's height below its centre; the background is
        // 3840 wide, and at offset 0.4 it stands 276 px right of centred
        engine.onOffsetsChanged(0.4f, 0f, 0.25f, 0f, 0, 0);
        Host.frames(1);
        // The probe is the screen centre moved by that shift, x 816, and 576 px below centre, y
        // 1536.
        assertEquals(Host.PUMPKIN, screen.getPixel(540 + 276, 960 + 1920 * 30 / 100));
        assertNotEquals(Host.PUMPKIN, screen.getPixel(540 - 60, 960 + 1920 * 30 / 100));
    }

    @Test
    public void aPlacedSpriteRepositionedWithoutPaddingStandsWhereItWasMade() {
        Sprite pumpkin = first(SpriteType.PUMPKIN);
        // With zero padding the pumpkin's centre sits at 1536, so its top is 1536 minus half its
        // height.
        pumpkin.reposition(1080, 1920, 0, 0);
        assertEquals(960 + 1920 * 30 / 100 - pumpkin.getHeight() / 2, pumpkin.getYPosition());
    }

    @Test
    public void aPortraitScreenLoadsThePortraitSpritesAndNotTheLandscapeOnes() throws Exception {
        // art for one orientation each, in a package of its own beside the app's
        File apk = File.createTempFile("art", ".apk");
        apk.deleteOnExit();
        // The pumpkin asset under its encrypted name, copied into both entries so only the names
        // differ.
        byte[] pumpkin = Files.readAllBytes(new File("src/main/assets", Ncdr.encryptName(Host.art("sprite_pumpkin"))).toPath());
        String portrait = "sprite_pumpkin_1fr_12pr_0pos30pos_vert.png";
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String name : new String[]{portrait, "sprite_pumpkin_1fr_12pr_0pos30pos_hor.png"}) {
                out.putNextEntry(new ZipEntry("assets/" + Ncdr.encryptName(name)));
                out.write(pumpkin);
            }
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        resetResources();
        // Only getAssets is overridden, so Resources sees the temporary package's art and nothing
        // else.
        Resources portraitResources = Resources.getAnInstance(new ContextWrapper(service) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        }, 1080, 1920);
        // 1080 wide by 1920 high is portrait, so only the _vert entry becomes a sprite.
        assertEquals(1, portraitResources.sprites.size());
        assertEquals(portrait, portraitResources.sprites.get(0).getSpriteParameters().getName());
    }

    @Test
    public void settingsChangedOnTheScreenShowWhenTheWallpaperReturns() {
        String bat = Host.art("sprite_bat");
        String spider = Host.art("sprite_spider");
        assertEquals(7, Host.count(resources, bat));
        LinearLayout content = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.contentLayout);
        // Hidden first, so the changes below are queued rather than applied.
        engine.onVisibilityChanged(false);
        ((CheckBox) ((LinearLayout) content.getChildAt(8)).getChildAt(2)).setChecked(false);
        // Row 9 is the spider's row; its slider is set to 3 and saved as on lifting the finger.
        MainActivityTest.slide((SeekBar) ((LinearLayout) content.getChildAt(9)).getChildAt(1), 3);
        assertEquals(7, Host.count(resources, spider));

        // Showing applies the queue: the unchecked bat goes to zero, the spiders to three, and the
        // queue empties.
        engine.onVisibilityChanged(true);
        assertEquals(0, Host.count(resources, bat));
        assertEquals(3, Host.count(resources, spider));
        assertTrue(resources.sharedPreferenceChanged.isEmpty());
    }

    @Test
    public void aSecondSizeRebuildsTheBackgroundAndKeepsDrawing() {
        Bitmap landscape = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        // A second surface change, now landscape, goes to surfaceChanged rather than a new load.
        engine.onSurfaceChanged(Host.surface(landscape), PixelFormat.RGBA_8888, 1920, 1080);
        assertEquals(1080, resources.groundsNamesBitmaps.values().iterator().next().getHeight());
        assertEquals(1080, resources.backHeight);
        // Cleared to transparent so only a fresh frame can paint the corners. Background in both
        // corners shows it spans the new size.
        landscape.eraseColor(0);
        Host.frames(1);
        assertEquals(Host.BACKGROUND, landscape.getPixel(0, 0));
        assertEquals(Host.BACKGROUND, landscape.getPixel(1919, 1079));
    }

    @Test
    public void aFingerDownPlaysATrackAtTheVolumeUntilHidden() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
        // 30 of 100 should reach the player as volume 0.3.
        prefs.edit().putInt("volumeLevel", 30).commit();
        players.clear();
        Host.touch(engine, MotionEvent.ACTION_DOWN, 10, 10);
        // Gives any sound work off the main thread time to run; with sound off, none makes a
        // player.
        Thread.sleep(300);
        assertTrue(players.isEmpty());

        // the player is handed a cache file on the sound's own thread, read here as it is handed over
        List<byte[]> played = new CopyOnWriteArrayList<>();
        // Reads the cache file matching the data source at the moment the player is given it.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            for (File file : service.getCacheDir().listFiles()) {
                try {
                    if (DataSource.toDataSource(file.getPath()).equals(dataSource)) {
                        played.add(Files.readAllBytes(file.toPath()));
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        prefs.edit().putBoolean("volumeLevelEnabled", true).commit();
        Host.touch(engine, MotionEvent.ACTION_DOWN, 10, 10);
        ShadowMediaPlayer player = started();
        assertEquals(0.3f, player.getLeftVolume(), 0.001f);
        // Exactly one file was handed over, holding one of the two tracks.
        assertEquals(1, played.size());
        assertTrue(Arrays.equals(Host.artBytes(Host.art("sound_1")), played.get(0))
                || Arrays.equals(Host.artBytes(Host.art("sound_2")), played.get(0)));

        engine.onVisibilityChanged(false);
        // Hiding stops the sound, leaving the player in END.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    private ShadowMediaPlayer started() throws InterruptedException {
        // Polls up to 500 times 10 ms, about 5 s, idling the main looper each time since starting
        // may be posted there. With no player at all, get(-1) throws.
        for (int i = 0; i < 500 && (players.isEmpty() || players.get(players.size() - 1).getState() != ShadowMediaPlayer.State.STARTED); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return players.get(players.size() - 1);
    }

    @Test
    public void aFingerDownMakesFireworksAndAStampThatLastAShortWhile() throws InterruptedException {
        Host.touch(engine, MotionEvent.ACTION_DOWN, 300, 400);
        // Five fireworks from one press, all at the finger, and one stamp.
        assertEquals(5, resources.sparks.size());
        for (Sprite firework : resources.sparks) {
            assertTrue(firework.getSpriteParameters().getName().startsWith("firework_"));
            assertEquals(new Point(300, 400), firework.getPosition());
        }
        assertEquals(1, resources.stamps.size());
        assertEquals(new Point(300, 400), resources.stamps.get(0).getPosition());

        Host.frames(1);
        assertEquals(5, resources.sparks.size());
        // Sprite times itself by the wall clock
        Thread.sleep(LiveWallpaperService.TOUCH_LIFETIME + 100);
        Host.frames(1);
        // After the lifetime, the next frame empties both lists.
        assertTrue(resources.sparks.isEmpty());
        assertTrue(resources.stamps.isEmpty());
    }

    @Test
    public void aStampThatScalesShowsAtTheFinger() throws Exception {
        byte[] art = Host.artBytes(Host.art("stamp_"));
        Bitmap stamp = BitmapFactory.decodeByteArray(art, 0, art.length);
        // The centre pixel of the stamp art, expected on screen once the scaling stamp is drawn.
        int colour = stamp.getPixel(stamp.getWidth() / 2, stamp.getHeight() / 2);
        resources.stampsParameters.get(0).addBehavior(SpriteBehavior.SCALE);
        Host.touch(engine, MotionEvent.ACTION_DOWN, 300, 400);
        Host.frames(1);
        assertTrue(colours(screen).contains(colour));
    }

    @Test
    public void aMovingFingerLeavesSparksFlyingAgainstItsMotion() {
        Host.touch(engine, MotionEvent.ACTION_DOWN, 100, 100);
        // Drops the press's fireworks so the count below is the move's spark alone.
        resources.sparks.clear();
        Host.touch(engine, MotionEvent.ACTION_MOVE, 160, 130);
        assertEquals(1, resources.sparks.size());
        Sprite spark = resources.sparks.get(0);
        assertTrue(spark.getSpriteParameters().getName().startsWith("spark_"));
        assertEquals(new Point(160, 130), spark.getPosition());
        // Deltas are the previous point minus the new one: 100 - 160 = -60 and 100 - 130 = -30,
        // against the finger's motion.
        assertEquals(-60, spark.getXDelta());
        assertEquals(-30, spark.getYDelta());
    }

    @Test
    public void aFingerDownRevivesASpiderThatClimbedAwayAndSendsOneUnderItClimbing() {
        Sprite spider = first(SpriteType.SPIDER);
        spider.setSpiderActive(true);
        // Ten pixels above the top edge, as a spider that climbed off screen.
        spider.setYPosition(-spider.getHeight() - 10);
        Host.frames(1);
        // A frame with the spider gone above the screen deactivates it, and it then stays still.
        assertFalse(spider.isActive());
        int y = spider.getYPosition();
        Host.frames(1);
        assertEquals(y, spider.getYPosition());

        // A press anywhere, here the far corner, reactivates every sprite, and the spider then
        // moves down.
        Host.touch(engine, MotionEvent.ACTION_DOWN, 1070, 1910);
        Host.frames(1);
        assertTrue(spider.isActive());
        assertTrue(spider.getYPosition() > y);

        spider.setPosition(new Point(500, 300));
        // A press on the spider's centre sends it climbing, with a negative y delta.
        Host.touch(engine, MotionEvent.ACTION_DOWN, 500 + spider.getWidth() / 2, 300 + spider.getHeight() / 2);
        assertTrue(spider.getYDelta() < 0);
    }

    @Test
    public void aBatUnderAMovingFingerIsNudgedAlong() {
        Sprite bat = first(SpriteType.BAT);
        bat.setPosition(new Point(400, 300));
        int x = 400 + bat.getWidth() / 2;
        int y = 300 + bat.getHeight() / 2;
        Host.touch(engine, MotionEvent.ACTION_DOWN, x, y);
        Host.touch(engine, MotionEvent.ACTION_MOVE, x + 40, y);
        Host.frames(1);
        // its own step, and the nudge of the finger's 40 px on top
        assertEquals(400 + bat.getXDelta() + 40, bat.getXPosition());
    }

    /**
     * The first sprite of the type, failing the test when there is none.
     */
    private Sprite first(SpriteType type) {
        for (Sprite sprite : resources.sprites) {
            if (sprite.getSpriteType() == type) {
                return sprite;
            }
        }
        throw new AssertionError(type);
    }
}
