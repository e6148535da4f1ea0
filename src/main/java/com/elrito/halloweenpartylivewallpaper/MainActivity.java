/*
 * Builds the wallpaper's settings screen from whatever assets are bundled. Each asset name is
 * decrypted with Ncdr, and the plain and encrypted names are sorted together. One scan decides
 * whether to show a sound section and an animation section. Each control reads its starting value
 * from the default SharedPreferences and writes back when the user finishes changing it. The keys
 * it uses are "volumeLevelEnabled", "volumeLevel", a sprite's decrypted name, and that name plus
 * "Enabled". Two buttons open the system live wallpaper screen and the privacy policy.
 */
package com.elrito.halloweenpartylivewallpaper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class MainActivity extends Activity {

    /**
     * Set once in onCreate before any listener is attached; every listener below writes through
     * this same instance.
     */
    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pixels per dp, used to turn the dp sizes below into pixels; at density 2.0, for example,
        // the 10 dp margins become 20 px.
        final float scale = getResources().getDisplayMetrics().density;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.main_layout);
        String[] assetList = null;
        boolean hasAnimations = false;
        boolean hasSounds = false;
        // Swap buffer for the paired sort below.
        String temp = "";
        try {
            // Lists the top-level asset entries, whose names are the encrypted forms that Ncdr
            // writes at build time.
            assetList = getAssets().list("");
        } catch (IOException e) {
            e.printStackTrace();
        }
        String[] names = new String[assetList.length];
        for (int j = 0; j < assetList.length; j++) {
            // decryptName returns "" for names that are not valid URL-safe Base64 or fail to
            // decrypt, so such assets get an empty name that sorts first and matches none of the
            // prefixes below.
            names[j] = Ncdr.decryptName(assetList[j]);
        }

        // Sort by decrypted name, keeping the encrypted names in the same order
        for (int i = 0; i < names.length; i++) {
            // Exchange sort, O(n²). Every swap is applied to both arrays so names[i] stays the
            // decryption of assetList[i], which is needed later to open the right asset file. The
            // comparison uses trimmed names, but the untrimmed ones are stored.
            for (int k = i + 1; k < names.length; k++) {
                if (names[k].trim().compareTo(names[i].trim()) < 0) {
                    temp = names[i];
                    names[i] = names[k];
                    names[k] = temp;
                    temp = assetList[i];
                    assetList[i] = assetList[k];
                    assetList[k] = temp;
                }
            }
        }
        LinearLayout fLayout = findViewById(R.id.contentLayout);
        findViewById(R.id.previewButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                // From Jelly Bean on, CHANGE_LIVE_WALLPAPER with the component extra opens the
                // preview for this app's LiveWallpaperService directly; older releases only get
                // the general live wallpaper chooser.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    intent.setAction("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
                    intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT",
                            new ComponentName(MainActivity.this.getPackageName(),
                                    LiveWallpaperService.class.getCanonicalName()));
                } else {
                    intent.setAction("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
                }
                startActivity(intent);
            }
        });
        findViewById(R.id.privacyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW lets the system pick an app that can show the policy address.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Resources.privacyPolicy));
                startActivity(browserIntent);
            }
        });
        // The scan only sets the two flags; once both are true, later iterations change nothing.
        for (int i = 0; i < assetList.length; i++) {

            // While no animation has been found yet, a sprite that has an effect marker or lacks
            // "_tr_" skips to the next asset without the sound test. For example,
            // "sprite_8fr_rain" is skipped, while "sprite_8fr_tr_bat" sets hasAnimations.
            if (!hasAnimations && names[i].startsWith("sprite")) {
                if ((names[i].contains("_rain") || names[i].contains("_snowfall") || names[i].contains("_random") || names[i].contains("_drops") || names[i].contains("_spark") || names[i].contains("_firework") || names[i].contains("_stamp"))
                        || !names[i].contains("_tr_")) {
                    continue;
                }
                hasAnimations = true;
            }
            // Any name containing "sound_" or "_sound" is enough to show the sound section.
            if (!hasSounds && (names[i].contains("_sound_") || names[i].contains("sound_") || names[i].contains("_sound"))) {
                hasSounds = true;
            }

        }
        // Sound controls: a checkbox bound to "volumeLevelEnabled" (default true) and a 0–100 seek
        // bar bound to "volumeLevel" (default 50).
        if (hasSounds) {
            TextView soundsView = new TextView(MainActivity.this);
            soundsView.setText(getResources().getString(R.string.soundsCategory));
            soundsView.setPadding(10, 10, 10, 10);
            fLayout.addView(soundsView);
            CheckBox soundsCheckbox = new CheckBox(MainActivity.this);
            fLayout.addView(soundsCheckbox);
            soundsCheckbox.setEnabled(true);
            soundsCheckbox.setText(getResources().getString(R.string.soundsEnabled));
            soundsCheckbox.setChecked(prefs.getBoolean("volumeLevelEnabled", true));
            soundsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences.Editor editor = prefs.edit();
                    // The key is removed and committed before the new value is put and committed.
                    // commit() is synchronous, so the stored value is already updated when the
                    // listener returns.
                    editor.remove("volumeLevelEnabled");
                    editor.commit();
                    editor.putBoolean("volumeLevelEnabled", isChecked);
                    editor.commit();
                }
            });

            TextView seekBarName = new TextView(MainActivity.this);
            seekBarName.setText(getResources().getString(R.string.volumeLevel));
            fLayout.addView(seekBarName);
            String volumeKey = "volumeLevel";
            ViewGroup.MarginLayoutParams marginParams;
            SeekBar prefSeekBar = new SeekBar(MainActivity.this);
            fLayout.addView(prefSeekBar);
            prefSeekBar.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            prefSeekBar.setMax(100);
            prefSeekBar.setScaleX(1.2f);
            prefSeekBar.setScaleY(1.2f);
            // Read after the setLayoutParams call above, so this is that
            // LinearLayout.LayoutParams, which extends MarginLayoutParams. The margin is set on
            // the same object that the view already holds.
            marginParams = (ViewGroup.MarginLayoutParams) prefSeekBar.getLayoutParams();
            prefSeekBar.setLayoutParams(marginParams);
            marginParams.setMargins((int) (10.0f * scale), 0, 0, 0);
            //Animated setProgress is only available from API 24
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                prefSeekBar.setProgress(prefs.getInt(volumeKey, 50), true);
            else
                prefSeekBar.setProgress(prefs.getInt(volumeKey, 50));
            // Only onStopTrackingTouch saves, so the volume is written once, when the finger
            // lifts, not on every drag step.
            prefSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove(volumeKey);
                    editor.commit();
                    editor.putInt(volumeKey, seekBar.getProgress());
                    editor.commit();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }
            });
        }

        // Zero-height view whose 10 dp bottom margin separates the sound section from the
        // animation section.
        View spacer1 = new View(MainActivity.this);
        LinearLayout.LayoutParams spacer1lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        spacer1lp.setMargins(0, 0, 0, (int) (scale * 10.0f));
        spacer1.setLayoutParams(spacer1lp);
        fLayout.addView(spacer1);

        // One row per sprite that passes the same filter as the scan: a preview of its first
        // frame, a 0–20 seek bar keyed by the decrypted name (default 10), and a checkbox keyed by
        // the name plus "Enabled" (default true).
        if (hasAnimations) {
            TextView animView = new TextView(MainActivity.this);
            animView.setText(getResources().getString(R.string.animationsCategory));
            animView.setPadding(10, 10, 10, 10);
            fLayout.addView(animView);
            for (int i = 0; i < assetList.length; i++) {
                if (names[i].startsWith("sprite")) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // With inJustDecodeBounds set, the decode below only fills outWidth and
                    // outHeight and allocates no pixels.
                    options.inJustDecodeBounds = true;
                    if (!(names[i].contains("_rain") || names[i].contains("_snowfall") || names[i].contains("_random") || names[i].contains("_drops") || names[i].contains("_spark") || names[i].contains("_firework") || names[i].contains("_stamp"))
                            && names[i].contains("_tr_")) {
                        // Frame count comes from the first name part ending in "fr"
                        int frames = 1;
                        // Takes the number in front of the first underscore part ending in "fr".
                        // For "sprite_8fr_tr_bat", the part "8fr" split on lowercase letters gives
                        // ["8"], so frames is 8. With no such part, frames stays 1 and the whole
                        // image is shown.
                        for (String part : names[i].split("_")) {
                            if (part.endsWith("fr")) {
                                frames = Integer.valueOf(part.split("[a-z]")[0]);
                                break;
                            }
                        }
                        // Horizontal row, centred, with 10 dp above and below.
                        LinearLayout hLayout = new LinearLayout(MainActivity.this);
                        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        linearLayoutParams.setMargins(0, (int) (scale * 10.0f), 0, (int) (scale * 10.0f));
                        hLayout.setLayoutParams(linearLayoutParams);
                        hLayout.setOrientation(LinearLayout.HORIZONTAL);
                        hLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                        fLayout.addView(hLayout);
                        // Copied into a local so the anonymous listeners below can capture it; the
                        // loop index i cannot be captured.
                        String fileName = names[i];
                        ImageView imageview = new ImageView(MainActivity.this);
                        // Preview column 30 dp wide with 10 dp to its right.
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (scale * 30.0f), ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.setMargins(0, 0, (int) (scale * 10.0f), 0);
                        imageview.setLayoutParams(lp);
                        byte[] bytes = null;
                        try {
                            // decodeFile runs the encrypted asset through DES decryption and
                            // returns the plain image bytes.
                            bytes = Ncdr.decodeFile(getAssets().open(assetList[i]));
                        } catch (IOException ioException) {
                            ioException.printStackTrace();
                        }
                        // Get the dimensions of the bitmap
                        BitmapFactory.decodeStream(new ByteArrayInputStream(bytes), null, options);

                        // The whole strip is decoded, then its leftmost frame is cropped. An 800
                        // px wide strip with 8 frames gives a 100 px wide crop at x=0. The crop is
                        // then scaled to exactly 100×100 px, ignoring its aspect ratio, without
                        // filtering.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(
                                bytes, 0, bytes.length);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, options.outWidth / frames, options.outHeight);
                        imageview.setImageBitmap(Bitmap.createScaledBitmap(bitmap, 100, 100, false));
                        hLayout.addView(imageview);
                        SeekBar prefSeekBar = new SeekBar(MainActivity.this);
                        hLayout.addView(prefSeekBar);
                        // Slider 170 dp wide, with a range of 0 to 20.
                        prefSeekBar.setLayoutParams(new LinearLayout.LayoutParams((int) (170.0f * scale),
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        prefSeekBar.setMax(20);
                        prefSeekBar.setScaleX(1.2f);
                        prefSeekBar.setScaleY(1.2f);
                        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) prefSeekBar.getLayoutParams();
                        prefSeekBar.setLayoutParams(marginParams);
                        marginParams.setMargins((int) (10.0f * scale), 0, 0, 0);
                        //Animated setProgress is only available from API 24
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                            prefSeekBar.setProgress(prefs.getInt(names[i], 10), true);
                        else
                            prefSeekBar.setProgress(prefs.getInt(names[i], 10));
                        prefSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.remove(fileName);
                                editor.commit();
                                editor.putInt(fileName, seekBar.getProgress());
                                editor.commit();
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            }
                        });
                        CheckBox cb = new CheckBox(MainActivity.this);
                        hLayout.addView(cb);
                        cb.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        // Checkbox drawn at twice its normal size.
                        cb.setScaleX(2f);
                        cb.setScaleY(2f);
                        marginParams = (ViewGroup.MarginLayoutParams) cb.getLayoutParams();
                        marginParams.setMargins((int) (10.0f * scale), 0, 0, 0);
                        cb.setLayoutParams(marginParams);
                        // A sprite is enabled unless its "<name>Enabled" key is stored as false.
                        if (prefs.getBoolean(names[i] + "Enabled", true)) {
                            cb.setChecked(true);
                        } else {
                            cb.setChecked(false);
                        }
                        // Stores the new state under the sprite's decrypted name plus "Enabled",
                        // removing the old key first as above.
                        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.remove(fileName + "Enabled");
                                editor.commit();
                                editor.putBoolean(fileName + "Enabled", isChecked);
                                editor.commit();
                            }
                        });

                    }
                }
            }
        }
    }
}
