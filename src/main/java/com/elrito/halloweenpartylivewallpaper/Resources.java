/*
 * Loads images and sounds from the app's assets, scales them to the surface size, and keeps them
 * with the Sprite objects built from them in one shared instance returned by getAnInstance. The
 * constructor lists the assets and pairs each file with the name Ncdr.decryptName returns for it.
 * It sorts both lists together and sends each file, by the words in its name, to backgrounds,
 * sprite bitmaps, spark, firework or stamp bitmaps, or audio. parseSpriteParameters turns the
 * underscore-separated words of a name into SpriteParameters. surfaceChanged reloads backgrounds
 * for a new size, and preferencesChange rebuilds the sprites tied to changed preference keys;
 * loaded is false while either runs.
 */
package com.elrito.halloweenpartylivewallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Random;

public class Resources implements SharedPreferences.OnSharedPreferenceChangeListener {
    private Context context;
    /**
     * Current surface size. surfaceChanged replaces it, and every orientation test compares these
     * two values, so equal sides count as neither portrait nor landscape in most filters.
     */
    private int displayWidth, displayHeight;
    /**
     * Background bitmaps keyed by their Ncdr.decryptName name, in sorted-name insertion order. The
     * first entry stored decides backWidth and backHeight.
     */
    public LinkedHashMap<String, Bitmap> groundsNamesBitmaps;
    /**
     * One single-entry map per sprite asset loaded, in sorted-name order. preferencesChange swaps
     * the key and bitmap inside an existing map rather than adding a new map.
     */
    public ArrayList<LinkedHashMap<String, Bitmap>> spritesNamesBitmaps;
    /**
     * Bitmaps for spark_, firework_ and stamp_ assets in sorted-name order, each added beside an
     * entry in the matching *Parameters list.
     */
    public ArrayList<Bitmap> sparksBtm, fireworks, stampsBtm;
    /**
     * Shared by every bounds read: with inJustDecodeBounds set, a decode through these options
     * fills only outWidth and outHeight. Each read overwrites the last, so the sizes must be used
     * before the next asset is probed.
     */
    private BitmapFactory.Options bitmapOptions;
    /**
     * Reassigned for every asset read; each one wraps the decoded byte buffer of the current file.
     */
    private InputStream inputStream;
    /**
     * Raw asset file names; after the constructor's sort, list[i] and names[i] always describe the
     * same file.
     */
    public String[] list = null;
    public String[] names = null;
    /**
     * Decoded sound buffers in sorted-name order. The "sounds" preference, when not "-1", is an
     * index into this list.
     */
    private ArrayList<byte[]> audioTracks;
    public boolean isClock;
    private MediaPlayer mediaPlayer;
    /**
     * True from a successful playSound call until the track completes or stopSound runs; while it
     * is true, playSound returns false at once.
     */
    private boolean playSound;
    /**
     * Set while preferencesChange runs, so a nested call returns without doing anything.
     */
    private boolean preferencesChangeLoading;
    public boolean fireworksEnabled;
    public boolean stampsEnabled;
    public boolean sparksEnabled;
    public boolean glassEnabled;
    /**
     * False while surfaceChanged or preferencesChange rebuild bitmaps and sprites, true once the
     * constructor or either method finishes.
     */
    public boolean loaded = false;
    /**
     * Slide period in milliseconds, read once from the "period" string preference in seconds.
     */
    public int transitionTime;
    private SharedPreferences prefs;
    public boolean firstStarted = true;
    private Random randomGen = new Random();
    public ArrayList<SpriteParameters> sparksParameters;
    public ArrayList<SpriteParameters> fireworksParameters;
    public ArrayList<SpriteParameters> stampsParameters;
    /**
     * Size of the first background after scaling; sprite heights are a percentage of backHeight,
     * so backgrounds must be loaded before sprites.
     */
    public int backWidth;
    public int backHeight;
    public ArrayList<Point> points;
    public ArrayList<Integer> alphas;
    public ArrayList<Sprite> sparks;
    public ArrayList<ArrayList<Point>> pointsArr;
    /**
     * Preference keys recorded by onSharedPreferenceChanged, each at most once.
     */
    public ArrayList<String> sharedPreferenceChanged = null;
    /**
     * Built at the end of the constructor from spritesNamesBitmaps; stamps starts empty there.
     */
    public ArrayList<Sprite> sprites, stamps;
    public static String privacyPolicy = "https://wallpaper-studio.example/privacy-policy";


    /**
     * The single instance created lazily by getAnInstance.
     */
    private static Resources aResources;

    /**
     * Unregisters the preference listener that the constructor registered, when the collector
     * finalizes this object; the time at which that happens is not specified by the platform.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Steps run in a fixed order: sorting the names, sounds, backgrounds, then sprite, spark,
     * firework and stamp bitmaps, and last the Sprite objects. Sprite sizes read backWidth and
     * backHeight, which only the background step sets.
     */
    private Resources(Context context, int w, int h) {
        this.context = context;
        displayWidth = w;
        displayHeight = h;
        spritesNamesBitmaps = new ArrayList<>();
        sparksBtm = new ArrayList<>();
        fireworks = new ArrayList<>();
        stampsBtm = new ArrayList<>();
        groundsNamesBitmaps = new LinkedHashMap<>();
        list = null;
        names = null;
        bitmapOptions = new BitmapFactory.Options();
        audioTracks = null;
        isClock = false;
        preferencesChangeLoading = false;
        randomGen = new Random();
        mediaPlayer = new MediaPlayer();
        audioTracks = new ArrayList<>();
        sparksParameters = new ArrayList<>();
        fireworksParameters = new ArrayList<>();
        stampsParameters = new ArrayList<>();
        points = new ArrayList<>();
        alphas = new ArrayList<>();
        sparks = new ArrayList<>();
        pointsArr = new ArrayList<>();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // From here on, every changed preference key reaches onSharedPreferenceChanged on this
        // instance.
        prefs.registerOnSharedPreferenceChangeListener(this);
        sharedPreferenceChanged = new ArrayList<>();
        // For the default "10" this gives 10 × 1000 = 10000 ms. A value that is not a whole number
        // makes Integer.valueOf throw NumberFormatException out of the constructor.
        transitionTime = Integer.valueOf(prefs.getString("period", "10")) * 1000;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        try {
            // Lists the top level of the assets folder; every later lookup walks this array.
            list = context.getAssets().list("");
        } catch (IOException e) {
            e.printStackTrace();
        }

        //Read list of assets
        names = new String[list.length];

        // Each file's name as returned by Ncdr.decryptName; all word matching below is done on
        // these names, never on the raw file names.
        for (int i = 0; i < list.length; i++) {
            names[i] = Ncdr.decryptName(list[i]);
        }

        // Exchange sort on the trimmed names, about n²/2 comparisons. Each swap moves the matching
        // raw name too, so the two arrays stay paired. String.compareTo orders by character code,
        // so "sprite_10" sorts before "sprite_2".
        for (int i = 0; i < names.length; i++) {
            for (int j = i + 1; j < names.length; j++) {
                {
                    if (names[j].trim().compareTo(names[i].trim()) < 0) {
                        String tmp = names[i];

                        names[i] = names[j];
                        names[j] = tmp;

                        tmp = list[i];
                        list[i] = list[j];
                        list[j] = tmp;
                    }
                }
            }
        }

        // All decodes through bitmapOptions from now on read only the bounds; the full pixels come
        // from decodeByteArray without options.
        bitmapOptions.inJustDecodeBounds = true;
        // Default when no scaled background is stored first.
        backWidth = displayWidth;
        backHeight = displayHeight;

        //Get sounds
        for (int i = 0; i < list.length; i++) {
            String tmpName = names[i];

            // Any name containing "sound_" or "_sound" matches, and tracks are added in sorted
            // order, so a "sounds" index of 0 means the first such name.
            if (tmpName.contains("_sound_") || tmpName.contains("sound_") || tmpName.contains("_sound")) {
                byte[] audioBuf = null;

                try {
                    audioBuf = Ncdr.decodeFile(context.getAssets().open(list[i]));
                } catch  (IOException e) {
                    e.printStackTrace();
                }
                // When reading fails, a null is still added, so every matching name still takes
                // one index.
                audioTracks.add(audioBuf);
            }
        }
        // read the background
        try {
            for (int i = 0; i < list.length; i++) {
                String tmpName = names[i];

                // Only names containing "background" are handled in this loop; no orientation
                // filter applies here, unlike in surfaceChanged.
                if (!tmpName.contains("background")) {
                    continue;
                }

                byte[] backBuf = Ncdr.decodeFile(context.getAssets().open(list[i]));
                inputStream = new ByteArrayInputStream(backBuf);

                // Stub backgrounds are decoded at their own size with no scaling and no ratio
                // test.
                if (tmpName.contains("blankstub")) {
                    Bitmap btm = BitmapFactory.decodeStream(inputStream, null, null);
                    groundsNamesBitmaps.put(tmpName, btm);
                    inputStream.close();

                    continue;
                }

                // This reads only the image size and uses up the stream; the full decodes below
                // read backBuf directly.
                BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
                float wWidth = bitmapOptions.outWidth;
                float wHeight = bitmapOptions.outHeight;
                // For a 1080×1920 display (oRatio 0.5625) and a 2000×1500 image (wRatio about
                // 1.333), the else branch runs: height 1920, width 2560. A 1000×2000 image (0.5)
                // takes the first branch: width 1080, height 2160.
                float wRatio = wWidth / wHeight;
                float oRatio = (float) displayWidth / displayHeight;
                Bitmap btm;
                Bitmap rbtm;
                int widthRes;
                int heightRes;

                try {
                    // When the display is relatively wider than the image, scaling to the display
                    // width makes the image at least as tall as the display.
                    if (oRatio > wRatio) {
                        btm = BitmapFactory.decodeByteArray(backBuf, 0, backBuf.length);
                        widthRes = displayWidth;
                        heightRes = (int) (widthRes / wRatio);

                        rbtm = Bitmap.createScaledBitmap(btm, widthRes, heightRes, true);
                        groundsNamesBitmaps.put(tmpName, rbtm);

                        // size() is 1 only right after the first put, so only the first stored
                        // background sets the back size. If a stub background was stored first,
                        // the display size set before the loop stays.
                        if (groundsNamesBitmaps.size() == 1) {
                            backWidth = widthRes;
                            backHeight = heightRes;
                        }
                    } else {
                        // Strips named _top or _bottom always take the display width, even when
                        // other images take the display height.
                        if (tmpName.contains("_top") || tmpName.contains("_bottom")) {
                            btm = BitmapFactory.decodeByteArray(backBuf, 0, backBuf.length);
                            widthRes = displayWidth;
                            heightRes = (int) (widthRes / wRatio);

                            rbtm = Bitmap.createScaledBitmap(btm, widthRes, heightRes, true);
                            groundsNamesBitmaps.put(tmpName, rbtm);
                        } else {
                            // Scaling to the display height keeps the ratio, so the width ends up
                            // at least the display width.
                            btm = BitmapFactory.decodeByteArray(backBuf, 0, backBuf.length);
                            heightRes = displayHeight;
                            widthRes = (int) (heightRes * wRatio);

                            rbtm = Bitmap.createScaledBitmap(btm, widthRes, heightRes, true);
                            groundsNamesBitmaps.put(tmpName, rbtm);
                        }

                        if (groundsNamesBitmaps.size() == 1) {
                            // In this branch the back size is taken from the display height and
                            // the image ratio.
                            backWidth = (int) (displayHeight * wRatio);
                            backHeight = displayHeight;
                        }
                    }
                } catch (OutOfMemoryError e) {// retry without antialiasing
                    try {
                        if (oRatio > wRatio) {
                            btm = BitmapFactory.decodeByteArray(backBuf, 0, backBuf.length);
                            widthRes = displayWidth;
                            heightRes = (int) (widthRes / wRatio);

                            rbtm = Bitmap.createScaledBitmap(btm, widthRes, heightRes, false);
                            groundsNamesBitmaps.put(tmpName, rbtm);

                            if (groundsNamesBitmaps.size() == 1) {
                                backWidth = widthRes;
                                backHeight = heightRes;
                            }
                        } else {
                            if (tmpName.contains("_top") || tmpName.contains("_bottom")) {
                                btm = BitmapFactory.decodeByteArray(backBuf, 0, backBuf.length);
                                widthRes = displayWidth;
                                heightRes = (int) (widthRes / wRatio);

                                rbtm = Bitmap.createScaledBitmap(btm, widthRes, heightRes, false);
                                groundsNamesBitmaps.put(tmpName, rbtm);
                            } else {
                                btm = BitmapFactory.decodeByteArray(backBuf, 0, backBuf.length);
                                heightRes = displayHeight;
                                widthRes = (int) (heightRes * wRatio);

                                rbtm = Bitmap.createScaledBitmap(btm, widthRes, heightRes, false);
                                groundsNamesBitmaps.put(tmpName, rbtm);
                            }

                            if (groundsNamesBitmaps.size() == 1) {
                                backWidth = (int) (displayHeight * wRatio);
                                backHeight = displayHeight;
                            }
                        }
                    } catch (IllegalArgumentException er) {
                        er.printStackTrace();
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // read the sprites, the sparks, the fireworks and the stamps
        try {
            // The selected variant of each group, with "clock1", "arrow1", "object1" and "layer1"
            // when unset; these choose which grouped sprite assets load.
            String clockVar = prefs.getString("clock", "clock1");
            String arrowVar = prefs.getString("arrow", "arrow1");
            String objectVar = prefs.getString("object", "object1");
            String layerVar = prefs.getString("layer", "layer1");

            for (int i = 0; i < list.length; i++) {
                Bitmap btm;
                String tmpLine = names[i];

                // Portrait skips names with _hor or _landscape, landscape skips _vert or _portrait.
                // When the width equals the height, neither branch matches and no sprite_ asset is
                // loaded.
                if (tmpLine.startsWith("sprite_") && ((displayWidth < displayHeight) && !(tmpLine.contains("_hor") || tmpLine.contains("_landscape"))
                        || (displayWidth > displayHeight) && !(tmpLine.contains("_vert") || tmpLine.contains("_portrait")))) {
                    // skip the variations that are not selected
                    if ((tmpLine.contains("_clock")) && !tmpLine.contains(clockVar)
                            || (tmpLine.contains("_arrow")) && !tmpLine.contains(arrowVar)
                            || (tmpLine.contains("_object")) && !tmpLine.contains(objectVar)
                            || (tmpLine.contains("_layer")) && !tmpLine.contains(layerVar)) {
                        // The variant test is a plain substring match on the selected value.
                        continue;
                    }
                    byte[] spriteBuf = Ncdr.decodeFile(context.getAssets().open(list[i]));
                    inputStream = new ByteArrayInputStream(spriteBuf);

                    // Stub sprites are decoded at their own size, with no parameters parsed and no
                    // frame fitting, into their own map.
                    if (tmpLine.contains("blankstub")) {
                        try {
                            LinkedHashMap<String, Bitmap> tmpMap = new  LinkedHashMap<>();
                            btm = BitmapFactory.decodeByteArray(spriteBuf, 0, spriteBuf.length);
                            tmpMap.put(tmpLine, btm);
                            spritesNamesBitmaps.add(tmpMap);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }

                    // parseSpriteParameters already stores the name; setName writes the same value
                    // again.
                    SpriteParameters parameters = parseSpriteParameters(tmpLine, displayWidth, displayHeight) ;
                    parameters.setName(tmpLine);
                    BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
                    // The size is a percentage of backHeight, and the frame count sets what the
                    // scaled width must divide by.
                    int scale = parameters.getSize();
                    int numberFrames = parameters.getFrames();
                    float spriteh = bitmapOptions.outHeight;
                    float spritew = bitmapOptions.outWidth;
                    float ratio = spritew / spriteh;

                    // Looks for the smallest j from 0 to 100 that makes the target width minus j a
                    // multiple of the frame count, then scales to that width. With backHeight
                    // 1920, size 10 and a 700×100 image with 5 frames: height 192, width 1344,
                    // 1344 mod 5 = 4, so j = 4 and the width is 1340. For 1 to 101 frames a match
                    // always exists; for 0 frames or more than 101, nothing may be stored.
                    for (int j = 0; j < 101; j++) {
                        Bitmap rbtm;

                        // Top and bottom strips match on the first pass: they span backWidth with
                        // their own ratio and skip frame fitting.
                        if (parameters.getName().contains("_top") || parameters.getName().contains("_bottom")) {
                            rbtm = BitmapFactory.decodeByteArray(spriteBuf, 0, spriteBuf.length);
                            rbtm = Bitmap.createScaledBitmap(rbtm, backWidth, (int) (backWidth / ratio), true);
                            LinkedHashMap<String, Bitmap> tmpMap = new  LinkedHashMap<>();
                            tmpMap.put(tmpLine, rbtm);
                            spritesNamesBitmaps.add(tmpMap);
                            break;
                        }

                        // Left and right strips span the display height with their own ratio,
                        // again on the first pass.
                        if (parameters.getName().contains("_left") || parameters.getName().contains("_right")) {
                            rbtm = BitmapFactory.decodeByteArray(spriteBuf, 0, spriteBuf.length);
                            rbtm = Bitmap.createScaledBitmap(rbtm, (int) (displayHeight * ratio), displayHeight, true);
                            LinkedHashMap<String, Bitmap> tmpMap = new  LinkedHashMap<>();
                            tmpMap.put(tmpLine, rbtm);
                            spritesNamesBitmaps.add(tmpMap);
                            break;
                        }

                        // These three steps repeat, with the same int truncation order, the width
                        // expression passed to createScaledBitmap below, so the divisibility test
                        // and the scaled width agree.
                        int calc = (backHeight * scale) / 100;
                        calc *= bitmapOptions.outWidth;
                        calc /= bitmapOptions.outHeight;

                        // The cast applies before the division, so this is a double division. A
                        // zero frame count gives infinity or NaN, which isInt rejects for every j.
                        if (isInt((double) (calc - j) / numberFrames)) {
                            try {
                                rbtm = BitmapFactory.decodeByteArray(spriteBuf, 0, spriteBuf.length);
                                rbtm = Bitmap.createScaledBitmap(rbtm, -j + (backHeight * scale) / 100 * bitmapOptions.outWidth / bitmapOptions.outHeight, (backHeight * scale) / 100, true);
                                LinkedHashMap<String, Bitmap> tmpMap = new  LinkedHashMap<>();
                                tmpMap.put(tmpLine, rbtm);
                                spritesNamesBitmaps.add(tmpMap);
                                break;
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                    }
                    inputStream.close();
                    continue;
                }

                // No orientation test applies to these names, and a sprite_ name that failed the
                // orientation test above can still land here if it matches.
                if (tmpLine.startsWith("spark_") || tmpLine.contains("firework_") || tmpLine.contains("stamp_")) {
                    byte[] fireworkBuf = Ncdr.decodeFile(context.getAssets().open(list[i]));
                    inputStream = new ByteArrayInputStream(fireworkBuf);

                    SpriteParameters parameters = parseSpriteParameters(tmpLine, displayWidth, displayHeight) ;

                    // Fireworks and sparks are forced to the STAR type whatever type word the name
                    // holds; stamps keep the parsed type. The parameters are added before the
                    // bitmap is made.
                    if (tmpLine.contains("firework_")) {
                        parameters.setType(SpriteType.STAR);
                        parameters.setName(tmpLine);
                        fireworksParameters.add(parameters);
                    } else if (tmpLine.contains("stamp_")) {
                        parameters.setName(tmpLine);
                        stampsParameters.add(parameters);
                    } else {
                        parameters.setType(SpriteType.STAR);
                        parameters.setName(tmpLine);
                        sparksParameters.add(parameters);
                    }

                    BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
                    int scale = parameters.getSize();
                    int numberFrames = parameters.getFrames();

                    // The same frame-fitting search as for sprites, with the result sent to one of
                    // three lists by name.
                    for (int j = 0; j < 101; j++)
                        if (isInt((double) ((backHeight * scale) / 100 * bitmapOptions.outWidth / bitmapOptions.outHeight - j) / numberFrames)) {
                            try {
                                if (tmpLine.contains("firework_")) {
                                    btm = BitmapFactory.decodeByteArray(fireworkBuf, 0, fireworkBuf.length);
                                    btm = Bitmap.createScaledBitmap(btm, -j + (backHeight * scale) / 100 * bitmapOptions.outWidth / bitmapOptions.outHeight, (backHeight * scale) / 100, true);
                                    fireworks.add(btm);
                                } else if (tmpLine.contains("stamp_")) {
                                    btm = BitmapFactory.decodeByteArray(fireworkBuf, 0, fireworkBuf.length);
                                    btm = Bitmap.createScaledBitmap(btm, -j + (backHeight * scale) / 100 * bitmapOptions.outWidth / bitmapOptions.outHeight, (backHeight * scale) / 100, true);
                                    stampsBtm.add(btm);
                                } else {
                                    btm = BitmapFactory.decodeByteArray(fireworkBuf, 0, fireworkBuf.length);
                                    btm = Bitmap.createScaledBitmap(btm, -j + (backHeight * scale) / 100 * bitmapOptions.outWidth / bitmapOptions.outHeight, (backHeight * scale) / 100, true);
                                    sparksBtm.add(btm);
                                }

                                break;
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                    inputStream.close();
                } else {
                    continue;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        stamps = new ArrayList<>();
        sprites = new ArrayList<>();

        // Each stored sprite bitmap becomes one or more Sprite objects. Its parameters are parsed
        // again from the map key, which stub entries also go through.
        for (LinkedHashMap<String, Bitmap> spritesNamesBitmap : spritesNamesBitmaps) {
            for (String tmpSpriteName : spritesNamesBitmap.keySet()) {
                SpriteParameters parameters = parseSpriteParameters(tmpSpriteName, displayWidth, displayHeight) ;

                // Random-trajectory sprites (the "tr" word) can be switched off with the boolean
                // preference named after the sprite plus "Enabled", which defaults to on.
                if (parameters.isTrajectoryRandom()) {
                    Boolean isSpriteEnabled = prefs.getBoolean(tmpSpriteName + "Enabled", true);

                    if (isSpriteEnabled) {
                        int num;

                        // Default count: 100 for RAIN and SNOWFALL, 80 for names containing
                        // "_random", 7 otherwise.
                        if (parameters.getType().equals(SpriteType.RAIN) || parameters.getType().equals(SpriteType.SNOWFALL)) {
                            num = 100;
                        } else {
                            num = 7;

                            if (tmpSpriteName.contains("_random")) {
                                num = 80;
                            }
                        }

                        // An int preference keyed by the sprite's full name overrides that
                        // default, so a stored 0 creates none.
                        num = prefs.getInt(tmpSpriteName, num);

                        // Snowfall copies get the display size as their last two arguments; other
                        // random copies get backWidth and 0.
                        if (parameters.getType().equals(SpriteType.SNOWFALL)) {
                            for (int j = 0; j < num; j++) {
                                sprites.add(new Sprite(context, 0, spritesNamesBitmap.get(tmpSpriteName), parameters, displayWidth, displayHeight, displayWidth, displayHeight));
                            }
                        } else for (int j = 0; j < num; j++) {
                            sprites.add(new Sprite(context, 0, spritesNamesBitmap.get(tmpSpriteName), parameters, displayWidth, displayHeight, backWidth, 0));
                        }
                    }
                } else {
                    // Every other sprite is created once, with the back size.
                    sprites.add(new Sprite(context, 0, spritesNamesBitmap.get(tmpSpriteName), parameters, displayWidth, displayHeight, backWidth, backHeight));
                }
            }
        }

        loaded = true;
    }

    /**
     * Creates the instance on the first call only; later calls return it and ignore their context,
     * width and height, so size changes must go through surfaceChanged. The check is not
     * synchronized.
     */
    public static Resources getAnInstance(Context context, int w, int h) {
        if (aResources == null)
            aResources = new Resources(context, w, h);

        return aResources;
    }

    /**
     * Returns the first asset whose name, after Ncdr.decryptName, contains the Ncdr.decryptName
     * form of resourceName, scaled to cover width × height. It walks a fresh asset listing in
     * file-system order rather than the sorted list.
     */
    private Bitmap getBitmap(Context context, String resourceName, int width, int height) {
        resourceName = Ncdr.decryptName(resourceName);

        // An empty needle is contained in every string, so short names return null before the
        // search starts.
        if (resourceName.length() < 2) return null;

        bitmapOptions.inJustDecodeBounds = true;
        String[] files = null;
        byte[] buffer;

        try {
            files = context.getAssets().list("");
        } catch (IOException e) {
            e.printStackTrace();
        }

        for (String file : files) {
            if (Ncdr.decryptName(file).contains(resourceName)) {
                buffer = null;

                try {
                    buffer = Ncdr.decodeFile(context.getAssets().open(file));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                inputStream = new ByteArrayInputStream(buffer);
                BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
                float dwf = width;
                float dhf = height;
                float ratioReference = dwf / dhf;
                float ratioResource = (float) bitmapOptions.outWidth / bitmapOptions.outHeight;

                try {
                    // Reference wider than the image: scale to the width and crop the vertical
                    // middle. For a 1920×1080 request and a 1000×1000 image: scaled to 1920×1920,
                    // cropped from y 420 to 1920×1080.
                    if (ratioReference > ratioResource) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                        float rw = dwf;
                        float rh = dwf / ratioResource;
                        bitmap = Bitmap.createScaledBitmap(bitmap, (int) rw, (int) rh, true);
                        bitmap = Bitmap.createBitmap(bitmap, (int) ((rw - dwf) / 2), (int) ((rh - dhf) / 2), (int) dwf, (int) dhf);

                        return bitmap;

                    } else {
                        // Reference narrower or equal: scale to the height and keep the whole
                        // scaled image. For a 1080×1920 request and a 1000×1000 image, the result
                        // is 1920×1920, wider than requested.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                        float rh = dhf;
                        float rw = rh * ratioResource;
                        bitmap = Bitmap.createScaledBitmap(bitmap, (int) rw, (int) rh, true);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, (int) rw, (int) rh);

                        return bitmap;
                    }
                } catch (OutOfMemoryError e) {// retry without antialiasing
                    try {
                        if (ratioReference > ratioResource) {
                            Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                            float rw = dwf;
                            float rh = dwf / ratioResource;
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) rw, (int) rh, false);
                            bitmap = Bitmap.createBitmap(bitmap, (int) ((rw - dwf) / 2), (int) ((rh - dhf) / 2), (int) dwf, (int) dhf);

                            return bitmap;

                        } else {
                            Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                            float rh = dhf;
                            float rw = rh * ratioResource;
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) rw, (int) rh, false);
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, (int) rw, (int) rh);

                            return bitmap;
                        }
                    } catch (IllegalArgumentException er) {
                        er.printStackTrace();
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();

                }
            }
        }
        // Also reached when no asset name matches.
        return null;
    }

    /**
     * Like getBitmap, but it walks the sorted list and compares resourceName with decoded asset
     * names as given, without passing it through Ncdr.decryptName. It filters by set and
     * orientation, and returns top and bottom strips uncropped.
     */
    private Bitmap getOverlay(Context context, String resourceName, String specificName, int width, int height) {
        if (resourceName.length() < 2) return null;

        // The set filter below applies only when specificName is given, so this default is used
        // only in that case.
        String sim = "set1";
        byte[] buffer;

        if (specificName != null) {
            String id = Ncdr.decryptName(specificName);
            String[] ids = id.split("_");

            // The last word starting with "set" wins, with any extension cut off. A specificName
            // that decodes to "x_set3.png" gives sim "set3", so only assets containing "_set3"
            // qualify.
            for (String st : ids) {
                if (st.startsWith("set")) {
                    if (st.contains(".")) {
                        sim = st.substring(0, st.indexOf("."));
                    } else {
                        sim = st;
                    }
                }
            }
        }

        bitmapOptions.inJustDecodeBounds = true;

        for (String file : list) {
            String id = Ncdr.decryptName(file);
            if (id.contains(resourceName)) {
                if (specificName != null && !id.contains("_" + sim))
                    continue;

                // A square request counts as landscape here, so _vert assets are skipped for it.
                if (width >= height) {
                    if (id.contains("_vert")) continue;
                } else {
                    if (id.contains("_hor")) continue;
                }

                buffer = null;
                try {
                    buffer = Ncdr.decodeFile(context.getAssets().open(file));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                inputStream = new ByteArrayInputStream(buffer);
                BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
                float dwf = width;
                float dhf = height;
                float ratioReference = dwf / dhf;
                float ratioResource = (float) bitmapOptions.outWidth / bitmapOptions.outHeight;

                try {
                    // Bottom and top strips are scaled to the requested width with their own ratio
                    // and not cropped, so their height can differ from the requested one.
                    if (id.contains("_bottom")) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                        float rw = dwf;
                        float rh = dwf / ratioResource;
                        bitmap = Bitmap.createScaledBitmap(bitmap, (int) rw, (int) rh, true);

                        return bitmap;

                    } else if (id.contains("_top")) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                        float rw = dwf;
                        float rh = dwf / ratioResource;
                        bitmap = Bitmap.createScaledBitmap(bitmap, (int) rw, (int) rh, true);

                        return bitmap;
                    } else {
                        try {
                            // Both branches crop to exactly width × height around the centre. For
                            // a 1080×1920 request and a 1000×1000 image: scaled to 1920×1920,
                            // cropped from x 420.
                            if (ratioReference > ratioResource) {
                                Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                                float rw = dwf;
                                float rh = dwf / ratioResource;
                                bitmap = Bitmap.createScaledBitmap(bitmap, (int) rw, (int) rh, true);
                                bitmap = Bitmap.createBitmap(bitmap, (int) ((rw - dwf) / 2), (int) ((rh - dhf) / 2), (int) dwf, (int) dhf);

                                return bitmap;
                            } else {
                                Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                                float rh = dhf;
                                float rw = rh * ratioResource;
                                bitmap = Bitmap.createScaledBitmap(bitmap, (int) rw, (int) rh, true);
                                bitmap = Bitmap.createBitmap(bitmap, (int) ((rw - dwf) / 2), (int) ((rh - dhf) / 2), (int) dwf, (int) dhf);

                                return bitmap;
                            }
                        } catch (OutOfMemoryError e) {// retry without antialiasing
                            try {
                                if (ratioReference > ratioResource) {
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                                    float rw = dwf;
                                    float rh = dwf / ratioResource;
                                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) rw, (int) rh, false);
                                    bitmap = Bitmap.createBitmap(bitmap, (int) ((rw - dwf) / 2), (int) ((rh - dhf) / 2), (int) dwf, (int) dhf);

                                    return bitmap;
                                } else {
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                                    float rh = dhf;
                                    float rw = rh * ratioResource;
                                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) rw, (int) rh, false);
                                    bitmap = Bitmap.createBitmap(bitmap, (int) ((rw - dwf) / 2), (int) ((rh - dhf) / 2), (int) dwf, (int) dhf);

                                    return bitmap;
                                }
                            } catch (IllegalArgumentException er) {
                                er.printStackTrace();
                            }
                        }
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Rebuilds only the backgrounds for a new surface size and moves existing sprites. Sprite,
     * spark, firework and stamp bitmaps keep the sizes they were built with.
     */
    public void surfaceChanged(int width, int height) {
        loaded = false;
        displayWidth = width;
        displayHeight = height;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Entries are removed without being recycled.
        if (groundsNamesBitmaps != null) {
            groundsNamesBitmaps.clear();
        }

        try {
            float dwf = displayWidth;
            float dhf = displayHeight;
            float ratioReference = dwf / dhf;

            for (int i = 0; i < list.length; i++) {
                // Unlike the constructor, backgrounds are filtered by orientation. Portrait skips
                // _hor and _landscape, landscape skips _vert and _portrait, and equal sides load
                // none.
                if (!names[i].contains("background")
                        || !(((displayWidth < displayHeight) && !(names[i].contains("_hor") || names[i].contains("_landscape")))
                        || ((displayWidth > displayHeight) && !(names[i].contains("_vert") || names[i].contains("_portrait"))))) {
                    continue;
                }

                byte[] buffer = Ncdr.decodeFile(context.getAssets().open(list[i]));
                inputStream = new ByteArrayInputStream(buffer);

                if (names[i].contains("blankstub")) {
                    Bitmap btm = BitmapFactory.decodeStream(inputStream, null, null);
                    groundsNamesBitmaps.put(names[i], btm);
                } else {
                    BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
                    float spriteh = bitmapOptions.outHeight;
                    float spritew = bitmapOptions.outWidth;
                    float ratioResource = spritew / spriteh;

                    try {
                        // The same cover scaling as in the constructor. backWidth and backHeight
                        // are not reset first, so if nothing is stored they keep their earlier
                        // values.
                        if (ratioReference > ratioResource) {
                            groundsNamesBitmaps.put(names[i], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(buffer, 0, buffer.length), displayWidth, (int) (displayWidth / ratioResource), true));

                            // Only the first entry stored sets the back size, as in the
                            // constructor.
                            if (groundsNamesBitmaps.size() == 1) {
                                backWidth = displayWidth;
                                backHeight = (int) (displayWidth / ratioResource);
                            }
                        } else {
                            if (names[i].contains("_top") || names[i].contains("_bottom")) {
                                groundsNamesBitmaps.put(names[i], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(buffer, 0, buffer.length), displayWidth, (int) (displayWidth / ratioResource), true));
                            } else {
                                groundsNamesBitmaps.put(names[i], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(buffer, 0, buffer.length), (int) (displayHeight * ratioResource), displayHeight, true));
                            }

                            if (groundsNamesBitmaps.size() == 1) {
                                backWidth = (int) (displayHeight * ratioResource);
                                backHeight = displayHeight;
                            }
                        }
                    } catch (OutOfMemoryError e) {
                        try {
                            if (ratioReference > ratioResource) {
                                groundsNamesBitmaps.put(names[i], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(buffer, 0, buffer.length), displayWidth, (int) (displayWidth / ratioResource), false));

                                if (groundsNamesBitmaps.size() == 1) {
                                    backWidth = displayWidth;
                                    backHeight = (int) (displayWidth / ratioResource);
                                }
                            } else {
                                if (names[i].contains("_top") || names[i].contains("_bottom")) {
                                    groundsNamesBitmaps.put(names[i], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(buffer, 0, buffer.length), displayWidth, (int) (displayWidth / ratioResource), false));
                                } else {
                                    groundsNamesBitmaps.put(names[i], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(buffer, 0, buffer.length), (int) (displayHeight * ratioResource), displayHeight, false));
                                }

                                if (groundsNamesBitmaps.size() == 1) {
                                    backWidth = (int) (displayHeight * ratioResource);
                                    backHeight = displayHeight;
                                }
                            }
                        } catch (IllegalArgumentException er) {
                            er.printStackTrace();
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }

                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Passes the new display and back sizes to every sprite; the sprite list itself is
        // unchanged.
        for (Sprite s : sprites) {
            s.reposition(displayWidth, displayHeight, backWidth, backHeight);
        }

        loaded = true;
    }

    /**
     * Returns the first asset whose decoded name contains "fog_", scaled to the given width with
     * its own ratio. A 2000×1000 image and width 1080 give 1080×540. A decode that throws
     * IllegalArgumentException moves on to the next match, and no match gives null.
     */
    private Bitmap getMist(Context context, int width, int height) {
        byte[] buffer;
        bitmapOptions.inJustDecodeBounds = true;

        for (String file : list) {
            String id = Ncdr.decryptName(file);
            if (id.contains("fog_")) {
                buffer = null;

                try {
                    buffer = Ncdr.decodeFile(context.getAssets().open(file));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                inputStream = new ByteArrayInputStream(buffer);
                BitmapFactory.decodeStream(inputStream, null, bitmapOptions);

                float ratioResource = (float) bitmapOptions.outWidth / bitmapOptions.outHeight;

                try {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                    float rw = width;
                    float rh = width / ratioResource;
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) rw, (int) rh, true);

                    return bitmap;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Returns false when the "volumeLevelEnabled" preference is off, when a track is already
     * flagged as playing, or when there are no tracks. Otherwise it stops the current player,
     * starts a new track and returns true.
     */
    public boolean playSound(final Context context) {
        if (!prefs.getBoolean("volumeLevelEnabled", true))
            return false;

        if (playSound) return false;

        if (audioTracks == null || audioTracks.size() == 0) return false;

        stopSound();

        // The "sounds" preference holds an index as a string. "2" plays the third sound asset in
        // sorted order, and "-1" picks one at random each call.
        if (!prefs.getString("sounds", "-1").equals("-1")) {
            int idx = Integer.parseInt(prefs.getString("sounds", "-1"));
            playByteArray(context, audioTracks.get(idx));
        } else {
            int idx = randomGen.nextInt(audioTracks.size());
            playByteArray(context, audioTracks.get(idx));
        }

        // Set before the background task has prepared the player, so a second call made at once
        // still returns false.
        playSound = true;

        return true;
    }

    private void playByteArray(final Context context, final byte[] mp3SoundByteArray) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The int preference runs on a 0 to 100 scale here: the default 50 gives 0.5 on both
        // channels, and 100 gives the full 1.0.
        final float volume = prefs.getInt("volumeLevel", 50) / 100f;
        // Each track gets a new player, put at once in the field that stopSound releases, so a
        // stopSound that comes before the background task has started it still stops this one.
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The bytes are written to a cache file because the player here is given a
                    // file path as its data source. The player keeps the file open, so the file
                    // is deleted once it is set.
                    File tempMp3 = File.createTempFile("TCL", "mp3", context.getCacheDir());
                    try (FileOutputStream fos = new FileOutputStream(tempMp3)) {
                        fos.write(mp3SoundByteArray);
                        player.setDataSource(tempMp3.getPath());
                    } finally {
                        tempMp3.delete();
                    }
                    player.setVolume(volume, volume);
                    player.prepare();
                    player.start();
                    // The listener is attached after start and only clears the flag, so the next
                    // playSound call can start another track.
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            playSound = false;
                        }
                    });
                } catch  (IOException | IllegalStateException ex)   {
                    // A player released by stopSound refuses the calls above.
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns false only when no player exists; otherwise it returns true even when a call below
     * threw. The player made in the constructor is the one released by the first call.
     */
    public boolean stopSound() {
        if (mediaPlayer == null) return false;

        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                mediaPlayer.stop();
            }

            // The released player stays in the field, so a later call gets IllegalStateException
            // from isPlaying, which the catch absorbs.
            mediaPlayer.release();
        } catch (IllegalStateException e){
            e.printStackTrace();
        }

        playSound = false;

        return true;
    }

    /**
     * Builds parameters from the underscore-separated words of an asset name. The type defaults to
     * STATIC, and words matching no rule are ignored. Tests run in order and the first match wins,
     * so suffix rules such as "fr", "pr" or "left" take priority over exact words later in the
     * chain.
     */
    private SpriteParameters parseSpriteParameters(String currentSprite, int displayWidth, int displayHeight) {
        SpriteParameters parameters = new SpriteParameters();

        parameters.setName(currentSprite);
        parameters.setType(SpriteType.STATIC);

        String[] words = currentSprite.split("_");

        for (String word : words) {
            String token = word;

            // Cuts the extension, so "8fr.png" is read as "8fr".
            if (word.contains(".")) {
                token = word.split("\\.")[0];
            }

            // The number is the text before the first lowercase letter: "8fr" gives 8 frames. A
            // word that starts with a letter gives an empty string, which Integer.valueOf rejects.
            if (token.endsWith("fr")) {
                parameters.setFrames(Integer.valueOf(token.split("[a-z]")[0]));
            } else if (token.endsWith("pr")) {
                // Size as a percentage of backHeight: "10pr" gives 10.
                parameters.setSize(Integer.valueOf(token.split("[a-z]")[0]));
            } else if (token.endsWith("pos")) {
                // A word like "n10pos20pos" splits into "n10" and "20", giving x −10 and y 20; a
                // leading "n" becomes a minus sign.
                String xPos = token.split("pos")[0];
                String yPos = token.split("pos")[1];
                int x = xPos.startsWith("n") ? Integer.valueOf(xPos.replaceFirst("n", "-")) : Integer.valueOf(xPos);
                int y = yPos.startsWith("n") ? Integer.valueOf(yPos.replaceFirst("n", "-")) : Integer.valueOf(yPos);

                parameters.setPosition(new Point(x, y));
            } else if (token.equals("tr")) {
                parameters.setTrajectoryRandom(true);
            } else if (token.equals("sin")) {
                parameters.setTrajectorySin(true);
            } else if (token.endsWith("ms")) {
                parameters.setDelay(Integer.valueOf(token.split("[a-z]")[0]));
            } else if (token.endsWith("left")) {
                parameters.setPosition(new Point(-50, 0));
            } else if (token.endsWith("right")) {
                parameters.setPosition(new Point(50, 0));
            } else if (token.endsWith("top")) {
                parameters.setPosition(new Point(0, -50));
            } else if (token.endsWith("bottom")) {
                parameters.setPosition(new Point(0, 50));
            } else if (token.endsWith("gr")) {
                if (token.contains("n")) {
                    int gr = Integer.valueOf(token.split("[a-z]")[0]);
                    if (gr == 0) {
                        parameters.setGravity(0);
                    } else {
                        int dis = displayWidth > displayHeight ? displayWidth : displayHeight;
                        float rgr = (float) dis * gr / 1000;

                        if (rgr < 1)
                            parameters.setGravity(-1);
                        else
                            parameters.setGravity(-(int) rgr);
                    }
                } else {
                    int gr = Integer.valueOf(token.split("[a-z]")[0]);
                    if (gr == 0) {
                        parameters.setGravity(0);
                    } else {
                        int dis = displayWidth > displayHeight ? displayWidth : displayHeight;
                        float rgr = (float) dis * gr / 1000;

                        if (rgr < 1)
                            parameters.setGravity(1);
                        else
                            parameters.setGravity((int) rgr);
                    }
                }
            } else if (token.endsWith("wd")) {
                if (token.contains("n")) {
                    int wd = Integer.valueOf(token.split("[a-z]")[0]);

                    if (wd == 0) {
                        parameters.setWind(0);
                    } else {
                        int dis = displayWidth > displayHeight ? displayWidth : displayHeight;
                        float rwd = (float) dis * wd / 1000;

                        if (rwd < 1) {
                            parameters.setWind(-1);
                        } else {
                            parameters.setWind(-(int) rwd);
                        }
                    }
                } else {
                    int wd = Integer.valueOf(token.split("[a-z]")[0]);

                    if (wd == 0) {
                        parameters.setWind(0);
                    } else {
                        int dis = displayWidth > displayHeight ? displayWidth : displayHeight;
                        float rwd = (float) dis * wd / 1000;

                        if (rwd < 1)
                            parameters.setWind(1);
                        else
                            parameters.setWind((int) rwd);
                    }
                }
            } else if (token.equals("firefly")) { // Start defining sprite types. Sprite can have one of the types listed below
                parameters.setType(SpriteType.FIREFLY);
            } else if (token.equals("star")) {
                parameters.setType(SpriteType.STAR);
            } else if (token.equals("butterfly")) {
                parameters.setType(SpriteType.BUTTERFLY);
            } else if (token.equals("bubble")) {
                parameters.setType(SpriteType.BUBBLE);
            } else if (token.equals("leaf")) {
                parameters.setType(SpriteType.LEAF);
            } else if (token.equals("cloud")) {
                parameters.setType(SpriteType.CLOUD);
            } else if (token.equals("fish")) {
                parameters.setType(SpriteType.FISH);
            } else if (token.equals("bird")) {
                parameters.setType(SpriteType.BIRD);
            } else if (token.equals("diamond")) {
                parameters.setType(SpriteType.DIAMOND);
            } else if (token.equals("flower")) {
                parameters.setType(SpriteType.FLOWER);
            } else if (token.equals("heart")) {
                parameters.setType(SpriteType.HEART);
            } else if (token.equals("snow")) {
                parameters.setType(SpriteType.SNOW);
            } else if (token.equals("coffee")) {
                parameters.setType(SpriteType.COFFEE);
            } else if (token.equals("nut")) {
                parameters.setType(SpriteType.NUT);
            } else if (token.equals("rain")) {
                parameters.setType(SpriteType.RAIN);
            } else if (token.equals("snowfall")) {
                parameters.setType(SpriteType.SNOWFALL);
            } else if (token.equals("pumpkin")) {
                parameters.setType(SpriteType.PUMPKIN);
            } else if (token.equals("spider")) {
                parameters.setType(SpriteType.SPIDER);
            } else if (token.equals("bat")) {
                parameters.setType(SpriteType.BAT);
            } else if (token.equals("meteor")) {
                parameters.setType(SpriteType.METEOR);
            } else if (token.equals("static")) {
                parameters.setType(SpriteType.STATIC);
            } else if (token.equals("rotate")) { // sprites can also have behaviors
                parameters.addBehavior(SpriteBehavior.ROTATE); // behavior rotate
            } else if (token.equals("pendulum")) {
                parameters.addBehavior(SpriteBehavior.PENDULUM);    // behavior pendulum
            } else if (token.equals("scale")) {
                parameters.addBehavior(SpriteBehavior.SCALE);       // behavior scale
            } else if (token.equals("press")) {
                parameters.addBehavior(SpriteBehavior.PRESS);       // behavior press
            } else if (token.equals("firework")) {
                parameters.addBehavior(SpriteBehavior.FIREWORK);    // behavior firework
            } else if (token.equals("stamp")) {
                parameters.addBehavior(SpriteBehavior.STAMP);       // behavior stamp
            }
        }

        return parameters;
    }

    /**
     * True when k has no fraction part; NaN and infinities give false, since subtracting the int
     * cast leaves them non-zero.
     */
    private boolean isInt(double k) {
        return k - (int) k == 0;
    }

    /**
     * Recycles spark, firework and stamp bitmaps and only clears the sprite and background maps.
     * It then releases the player and drops bitmapOptions, prefs and randomGen. After it runs, the
     * methods that read those fields throw NullPointerException on this instance, and aResources
     * still holds it.
     */
    private void releaseResources () {
        spritesNamesBitmaps.clear();

        if (sparksBtm != null) {
            for (Bitmap bitmap : sparksBtm) {
                bitmap.recycle();
            }
        }
        if (fireworks != null) {
            for (Bitmap bitmap : fireworks) {
                bitmap.recycle();
            }
        }
        if (stampsBtm != null) {
            for (Bitmap bitmap : stampsBtm) {
                bitmap.recycle();
            }
        }

        groundsNamesBitmaps.clear();

        if (sparksParameters != null) {
            sparksParameters.clear();
        }

        if (fireworksParameters != null) {
            fireworksParameters.clear();
        }

        if (stampsParameters != null) {
            stampsParameters.clear();
        }

        bitmapOptions = null;

        if (audioTracks != null) {
            audioTracks.clear();
        }

        prefs = null;
        backWidth = 0;
        backHeight = 0;
        randomGen = null;

        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        System.gc();
        prefs = null;

        if (points != null) {
            points.clear();
        }

        if (alphas != null) {
            alphas.clear();
        }

        if (sparks != null) {
            sparks.clear();
        }

        if (pointsArr != null) {
            pointsArr.clear();
        }

        if (sprites != null) {
            sprites.clear();
        }

        if (stamps != null) {
            stamps.clear();
        }

        randomGen = null;

        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    /**
     * Applies the given keys in order: clock and arrow sprites are rebuilt in place, object and
     * layer sprites are replaced, and sprite_ keys change how many copies of that sprite exist.
     */
    public void preferencesChange(ArrayList<String> keys) {
        // A call made while another is running returns at once, and its keys are dropped, not
        // queued.
        if (preferencesChangeLoading) {
            return;
        }

        loaded = false;
        preferencesChangeLoading = true;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        for (String key : keys) {
            // A background change rebuilds the selected clock sprite and then every matching hour,
            // minute and second arrow. This follows the "clock" and "arrow" branches, but here the
            // arrows also update spritesNamesBitmaps.
            if (key.equals("listBackground")) {
                String tmpPrefsValue;
                String tmpPrefsKey = "clock";
                int mainSpriteNumber = 0;
                tmpPrefsValue = prefs.getString(tmpPrefsKey,"clock1");

                //searchting for the clock sprite in main sprites
                for (int i = 0; i < sprites.size(); i ++) {
                    if (sprites.get(i).getSpriteParameters().getName().contains("_clock")) {
                        mainSpriteNumber = i;
                    }
                }

                for (int i = 0; i < names.length; i++) {
                    // The first sprite_ name in sorted order that contains "_" plus the selected
                    // clock value, with no orientation test.
                    if (!names[i].startsWith("sprite_") || !names[i].contains("_" + tmpPrefsValue)) {
                        continue;
                    }

                    try {
                        byte[] spriteBuf = Ncdr.decodeFile(context.getAssets().open(list[i]));
                        inputStream = new ByteArrayInputStream(spriteBuf);
                        SpriteParameters spriteParameters = parseSpriteParameters(names[i], displayWidth, displayHeight);
                        Bitmap rbtm;

                        BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
                        int scale = spriteParameters.getSize();

                        // The same frame-fitting search as in the constructor.
                        for (int j = 0; j < 101; j++) {
                            int calc = (backHeight * scale) / 100;
                            calc *= bitmapOptions.outWidth;
                            calc /= bitmapOptions.outHeight;
                            int numberFrames = spriteParameters.getFrames();

                            if (isInt((double) (calc - j) / numberFrames)) {
                                try {
                                    rbtm = BitmapFactory.decodeByteArray(spriteBuf, 0, spriteBuf.length);
                                    rbtm = Bitmap.createScaledBitmap(rbtm, -j + (backHeight * scale) / 100 * bitmapOptions.outWidth / bitmapOptions.outHeight, (backHeight * scale) / 100, true);
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                    rbtm = null;
                                }

                                // The key swap uses the old sprite's name, so it must run before
                                // sprites.set replaces that sprite; the map still holds one entry.
                                for (LinkedHashMap<String, Bitmap> spritesNamesBitmap : spritesNamesBitmaps) {
                                    if (spritesNamesBitmap.containsKey(sprites.get(mainSpriteNumber).getSpriteParameters().getName())) {
                                        spritesNamesBitmap.remove(sprites.get(mainSpriteNumber).getSpriteParameters().getName());
                                        spritesNamesBitmap.put(names[i], rbtm);
                                        break;
                                    }
                                }
                                // The rebuilt sprite gets the display size as its last two
                                // arguments and keeps its index in the list.
                                Sprite mainSprite = new Sprite(context, mainSpriteNumber, rbtm, spriteParameters,  displayWidth, displayHeight, displayWidth, displayHeight);
                                sprites.set(mainSpriteNumber, mainSprite);

                                break;
                            }
                        }

                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                // Every sprite_ asset containing the arrow value is handled, with no break after
                // the first and no "_" prefix on the value.
                tmpPrefsKey = "arrow";
                tmpPrefsValue = prefs.getString(tmpPrefsKey, "arrow1");

                for (int i = 0; i < list.length; i++) {
                    String tmpLine = Ncdr.decryptName(list[i]);

                    if (!tmpLine.startsWith("sprite_") || !tmpLine.contains(tmpPrefsValue)) {
                        continue;
                    }

                    try {
                        byte[] spriteBuf = Ncdr.decodeFile(context.getAssets().open(list[i]));
                        inputStream = new ByteArrayInputStream(spriteBuf);
                        Bitmap rbtm;

                        BitmapFactory.decodeStream(inputStream, null, bitmapOptions);

                        // An asset is paired with each sprite that shares its _hour, _minute or
                        // _second word.
                        for (int j = 0; j < sprites.size(); j++) {
                            if ((tmpLine.contains("_hour") && ( sprites.get(j).getSpriteParameters().getName().contains("_hour")))
                                    || (tmpLine.contains("_minute") && ( sprites.get(j).getSpriteParameters().getName().contains("_minute")))
                                    || (tmpLine.contains("_second") && ( sprites.get(j).getSpriteParameters().getName().contains("_second")))) {
                                SpriteParameters spriteParameters = parseSpriteParameters(tmpLine, displayWidth, displayHeight);
                                int scale = spriteParameters.getSize();
                                spriteParameters.setName(tmpLine);

                                for (int k = 0; k < 101; k++) {
                                    int calc = (backHeight * scale) / 100;
                                    calc *= bitmapOptions.outWidth;
                                    calc /= bitmapOptions.outHeight;
                                    // The frame count comes from the existing sprite, while the
                                    // size comes from the new asset's name.
                                    int numberFrames = sprites.get(j).getSpriteParameters().getFrames();

                                    if (isInt((double) (calc - k) / numberFrames)) {
                                        try {
                                            rbtm = BitmapFactory.decodeByteArray(spriteBuf, 0, spriteBuf.length);
                                            rbtm = Bitmap.createScaledBitmap(rbtm, -k + (backHeight * scale) / 100 * bitmapOptions.outWidth / bitmapOptions.outHeight, (backHeight * scale) / 100, true);
                                        } catch (IllegalArgumentException e) {
                                            e.printStackTrace();
                                            rbtm = null;
                                        }

                                        // Every map holding the old name is updated, not just the
                                        // first one.
                                        for (LinkedHashMap<String, Bitmap> spritesNamesBitmap : spritesNamesBitmaps) {
                                            if (spritesNamesBitmap.containsKey(sprites.get(j).getSpriteParameters().getName())) {
                                                spritesNamesBitmap.remove(sprites.get(j).getSpriteParameters().getName());
                                                spritesNamesBitmap.put(tmpLine, rbtm);
                                            }
                                        }
                                        Sprite mainSprite = new Sprite(context, j, rbtm, spriteParameters,  displayWidth, displayHeight, displayWidth, displayHeight);
                                        sprites.set(j, mainSprite);


                                        break;
                                    }
                                }
                            }
                        }

                        inputStream.close();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else if (key.equals("clock")) {
                String tmpPrefsValue;
                String tmpPrefsKey = "clock";
                int mainSpriteNumber = 0;
                tmpPrefsValue = prefs.getString(tmpPrefsKey,"clock1");

                //searchting for the clock sprite in main sprites
                for (int i = 0; i < sprites.size(); i ++) {
                    if (sprites.get(i).getSpriteParameters().getName().contains("_clock")) {
                        mainSpriteNumber = i;
                    }
                }

                for (int i = 0; i < list.length; i++) {
                    String tmpLine = Ncdr.decryptName(list[i]);

                    if (!tmpLine.startsWith("sprite_") || !tmpLine.contains("_" + tmpPrefsValue)) {
                        continue;
                    }

                    try {
                        byte[] spriteBuf = Ncdr.decodeFile(context.getAssets().open(list[i]));
                        inputStream = new ByteArrayInputStream(spriteBuf);
                        Bitmap rbtm;
                        SpriteParameters parameters = parseSpriteParameters(tmpLine, displayWidth, displayHeight) ;
                        parameters.setName(tmpLine);

                        BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
                        int scale = parameters.getSize();

                        for (int j = 0; j < 101; j++) {
                            if (isInt((double) ((backHeight * scale) / 100 * bitmapOptions.outWidth / bitmapOptions.outHeight - j) / parameters.getFrames())) {
                                try {
                                    rbtm = BitmapFactory.decodeByteArray(spriteBuf, 0, spriteBuf.length);
                                    rbtm = Bitmap.createScaledBitmap(rbtm, -j + (backHeight * scale) / 100 * bitmapOptions.outWidth / bitmapOptions.outHeight, (backHeight * scale) / 100, true);
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                    rbtm = null;
                                }

                                for (LinkedHashMap<String, Bitmap> spritesNamesBitmap : spritesNamesBitmaps) {
                                    if (spritesNamesBitmap.containsKey(sprites.get(mainSpriteNumber).getSpriteParameters().getName())) {
                                        spritesNamesBitmap.remove(sprites.get(mainSpriteNumber).getSpriteParameters().getName());
                                        spritesNamesBitmap.put(tmpLine, rbtm);
                                    }
                                }
                                Sprite mainSprite = new Sprite(context, mainSpriteNumber, rbtm, parameters, displayWidth, displayHeight, displayWidth, displayHeight);
                                sprites.set(mainSpriteNumber, mainSprite);

                                break;
                            }
                        }

                        inputStream.close();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            } else if (key.equals("arrow")) {
                String tmpPrefsValue;
                String tmpPrefsKey = "arrow";
                tmpPrefsValue = prefs.getString(tmpPrefsKey, "arrow1");

                for (int i = 0; i < list.length; i++) {
                    String tmpLine = Ncdr.decryptName(list[i]);

                    if (!tmpLine.startsWith("sprite_") || !tmpLine.contains(tmpPrefsValue)) {
                        continue;
                    }

                    try {
                        byte[] spriteBuf = Ncdr.decodeFile(context.getAssets().open(list[i]));
                        inputStream = new ByteArrayInputStream(spriteBuf);
                        Bitmap rbtm;

                        BitmapFactory.decodeStream(inputStream, null, bitmapOptions);

                        for (int j = 0; j < sprites.size(); j++) {
                            if ((tmpLine.contains("_hour") && ( sprites.get(j).getSpriteParameters().getName().contains("_hour")))
                                    || (tmpLine.contains("_minute") && ( sprites.get(j).getSpriteParameters().getName().contains("_minute")))
                                    || (tmpLine.contains("_second") && ( sprites.get(j).getSpriteParameters().getName().contains("_second")))) {
                                SpriteParameters spriteParameters = parseSpriteParameters(tmpLine, displayWidth, displayHeight);
                                int scale = spriteParameters.getSize();
                                spriteParameters.setName(tmpLine);

                                for (int k = 0; k < 101; k++) {
                                    int calc = (backHeight * scale) / 100;
                                    calc *= bitmapOptions.outWidth;
                                    calc /= bitmapOptions.outHeight;
                                    int numberFrames = sprites.get(j).getSpriteParameters().getFrames();

                                    if (isInt((double) (calc - k) / numberFrames)) {
                                        try {
                                            rbtm = BitmapFactory.decodeByteArray(spriteBuf, 0, spriteBuf.length);
                                            rbtm = Bitmap.createScaledBitmap(rbtm, -k + (backHeight * scale) / 100 * bitmapOptions.outWidth / bitmapOptions.outHeight, (backHeight * scale) / 100, true);
                                        } catch (IllegalArgumentException e) {
                                            e.printStackTrace();
                                            rbtm = null;
                                        }

                                        Sprite mainSprite = new Sprite(context, j, rbtm, spriteParameters,  displayWidth, displayHeight, displayWidth, displayHeight);
                                        // Removing and then inserting at j gives the same result
                                        // as set(j, …).
                                        sprites.remove(j);
                                        sprites.add(j, mainSprite);

                                        break;
                                    }
                                }
                            }
                        }

                        inputStream.close();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else if (key.equals("object")) {
                String tmpPrefsValue;
                String tmpPrefsKey = "object";
                tmpPrefsValue = prefs.getString(tmpPrefsKey, "object1");

                // Walking backwards keeps the indexes not yet visited valid after each removal.
                for (int i = sprites.size() - 1; i >= 0; i --)
                    if (sprites.get(i).getSpriteParameters().getName().contains("_object")) {
                        sprites.remove(i);
                    }

                if (!(tmpPrefsValue.equals("none"))) {

                    for (int i = 0; i < list.length; i++) {
                        String tmpLine = Ncdr.decryptName(list[i]);

                        if (!tmpLine.startsWith("sprite_") || !tmpLine.contains(tmpPrefsValue)
                                || !(((displayWidth < displayHeight)
                                && !(tmpLine.contains("_hor") || tmpLine.contains("_landscape")))
                                || ((displayWidth > displayHeight)
                                && !(tmpLine.contains("_vert") || tmpLine.contains("_portrait"))))) {
                            continue;
                        }

                        try {
                            byte[] spriteBuf = Ncdr.decodeFile(context.getAssets().open(list[i]));
                            inputStream = new ByteArrayInputStream(spriteBuf);
                            Bitmap rbtm;
                            SpriteParameters spriteParameters = parseSpriteParameters(tmpLine, displayWidth, displayHeight);
                            int scale = spriteParameters.getSize();
                            spriteParameters.setName(tmpLine);

                            BitmapFactory.decodeStream(inputStream, null, bitmapOptions);

                            for (int j = 0; j < 101; j++) {
                                if (isInt((double) ((backHeight * scale) / 100 * bitmapOptions.outWidth / bitmapOptions.outHeight - j) / spriteParameters.getFrames())) {
                                    try {
                                        rbtm = BitmapFactory.decodeByteArray(spriteBuf, 0, spriteBuf.length);
                                        rbtm = Bitmap.createScaledBitmap(rbtm, -j + (backHeight * scale) / 100 * bitmapOptions.outWidth / bitmapOptions.outHeight, (backHeight * scale) / 100, true);
                                    } catch (IllegalArgumentException e) {
                                        e.printStackTrace();
                                        rbtm = null;
                                    }
                                    // nextInt(size) gives 0 to size − 1, so the new sprite goes
                                    // before a random existing one and never at the end, shifting
                                    // later sprites up by one.
                                    int newSprite = randomGen.nextInt(sprites.size());
                                    Sprite mainSprite = new Sprite(context, newSprite, rbtm, spriteParameters,  displayWidth, displayHeight, displayWidth, displayHeight);
                                    sprites.add(newSprite, mainSprite);

                                    break;
                                }
                            }

                            inputStream.close();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }

            } else if (key.equals("layer")) {
                String tmpPrefsValue;
                String tmpPrefsKey = "layer";
                tmpPrefsValue = prefs.getString(tmpPrefsKey, "layer1");

                for (int i = sprites.size() - 1; i >= 0; i --)
                    if (sprites.get(i).getSpriteParameters().getName().contains("_layer")) {
                        sprites.remove(i);
                    }

                if (!(tmpPrefsValue.equals("none"))) {

                    for (int i = 0; i < list.length; i++) {
                        String tmpLine = Ncdr.decryptName(list[i]);

                        if (!tmpLine.startsWith("sprite_") || !tmpLine.contains(tmpPrefsValue)
                                || !(((displayWidth < displayHeight)
                                && !(tmpLine.contains("_hor") || tmpLine.contains("_landscape")))
                                || ((displayWidth > displayHeight)
                                && !(tmpLine.contains("_vert") || tmpLine.contains("_portrait"))))) {
                            continue;
                        }

                        try {
                            byte[] spriteBuf = Ncdr.decodeFile(context.getAssets().open(list[i]));
                            inputStream = new ByteArrayInputStream(spriteBuf);
                            Bitmap rbtm;
                            SpriteParameters spriteParameters = parseSpriteParameters(tmpLine, displayWidth, displayHeight);
                            int scale = spriteParameters.getSize();
                            spriteParameters.setName(tmpLine);

                            BitmapFactory.decodeStream(inputStream, null, bitmapOptions);

                            for (int j = 0; j < 101; j++) {
                                if (isInt((double) ((backHeight * scale) / 100 * bitmapOptions.outWidth / bitmapOptions.outHeight - j) / spriteParameters.getFrames())) {
                                    try {
                                        rbtm = BitmapFactory.decodeByteArray(spriteBuf, 0, spriteBuf.length);
                                        rbtm = Bitmap.createScaledBitmap(rbtm, -j + (backHeight * scale) / 100 * bitmapOptions.outWidth / bitmapOptions.outHeight, (backHeight * scale) / 100, true);
                                    } catch (IllegalArgumentException e) {
                                        e.printStackTrace();
                                        rbtm = null;
                                    }

                                    Sprite mainSprite = new Sprite(context, sprites.size(), rbtm, spriteParameters,  displayWidth, displayHeight, displayWidth, displayHeight);
                                    sprites.add(sprites.size(), mainSprite);

                                    break;
                                }
                            }

                            inputStream.close();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }

            } else if (key.contains("sprite_")) {
                Boolean isSpriteEnabled;
                // "sprite_bat_tr.pngEnabled" gives "sprite_bat_tr.png", and a count key without
                // "Enabled" stays whole.
                String tmpPrefsKey = key.split("Enabled")[0];
                SpriteParameters parameters = parseSpriteParameters(tmpPrefsKey, displayWidth, displayHeight);
                int spritePosition = 0;
                Bitmap spriteBtm = null;

                // The 1-based rank of the sprite among sprite_ names in sorted order; when no name
                // matches, this is the total number of sprite_ names.
                for (String name : names) {
                    if (name.startsWith("sprite_")) {
                        spritePosition += 1;

                        if (name.equals(tmpPrefsKey)) {
                            break;
                        }
                    }
                }

                // The bitmap stored under that name, or null when none is stored.
                for (LinkedHashMap<String, Bitmap> spritesNamesBitmap : spritesNamesBitmaps) {
                    for (String tmpLine : spritesNamesBitmap.keySet()) {
                        if (tmpLine.equals(tmpPrefsKey)) {
                            spriteBtm = spritesNamesBitmap.get(tmpLine);
                        }
                    }

                    if (spriteBtm != null) {
                        break;
                    }
                }

                // Turning a sprite on appends the counted number of copies (default 7); turning it
                // off removes every sprite with that exact name.
                if (key.contains("Enabled")) {
                    isSpriteEnabled = prefs.getBoolean(key, true);

                    if (isSpriteEnabled) {
                        int num = prefs.getInt(tmpPrefsKey, 7);

                        for (int j = 0; j < num; j++) {
                            sprites.add(new Sprite(context, spritePosition, spriteBtm, parameters,  displayWidth, displayHeight, backWidth, 0));
                        }
                    } else {
                        for (int i = sprites.size() - 1; i >= 0; i --) {
                            if (sprites.get(i).getSpriteParameters().getName().equals(tmpPrefsKey)) {
                                sprites.remove(sprites.get(i));
                            }
                        }
                    }
                } else {

                    // A count change removes all copies with that name, then adds the new number.
                    for (int i = sprites.size() - 1; i >= 0; i --) {
                        if (sprites.get(i).getSpriteParameters().getName().equals(tmpPrefsKey)) {
                            sprites.remove(sprites.get(i));
                        }
                    }

                    int num = prefs.getInt(tmpPrefsKey, 7);

                    for (int j = 0; j < num; j++) {
                        sprites.add(new Sprite(context, spritePosition, spriteBtm, parameters,  displayWidth, displayHeight, backWidth, 0));
                    }
                }
            }
        }

        // Both flags are reset only when every key has been handled.
        preferencesChangeLoading = false;
        loaded = true;
    }

    /**
     * Records each changed key once and leaves the list uncleared; nothing is reloaded here.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (!sharedPreferenceChanged.contains(key)) {
            sharedPreferenceChanged.add(key);
        }
    }
}
