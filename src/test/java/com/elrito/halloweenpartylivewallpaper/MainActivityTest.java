/*
 * Builds MainActivity under Robolectric and checks the settings screen. It covers the order and
 * default state of the contentLayout rows, that each control writes default SharedPreferences, and
 * that the preview and privacy buttons start the expected intents. The child indices used here (3
 * sound checkbox, 5 volume slider, 8 bat row, 9 spider row) are shared with
 * LiveWallpaperServiceTest, which reuses slide.
 */
package com.elrito.halloweenpartylivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private MainActivity activity;
    private LinearLayout content;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // setup() runs the activity up to a visible, resumed state.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        content = activity.findViewById(R.id.contentLayout);
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @Test
    public void screenShowsTheSoundsSectionAndOneRowPerListedSprite() {
        // two buttons, the Sounds section, a spacer, the Animations title and a row for the bat
        // and the spider alone: none for the spark, firework, stamp or the pumpkin placed by position
        assertEquals(10, content.getChildCount());
        assertEquals(activity.getString(R.string.soundsCategory), ((TextView) content.getChildAt(2)).getText());
        // Sound is on and the volume is 50 before anything is stored.
        assertTrue(((CheckBox) content.getChildAt(3)).isChecked());
        assertEquals(50, ((SeekBar) content.getChildAt(5)).getProgress());
        assertEquals(activity.getString(R.string.animationsCategory), ((TextView) content.getChildAt(7)).getText());
        assertRow(8, Host.BAT);
        assertRow(9, Host.SPIDER);
    }

    /**
     * A sprite row holds its first frame image, a count slider and an enable checkbox. The
     * defaults are 10 and checked, and pixel (50, 50) of the image shows the art's colour.
     */
    private void assertRow(int index, int colour) {
        LinearLayout row = (LinearLayout) content.getChildAt(index);
        Bitmap firstFrame = ((BitmapDrawable) ((ImageView) row.getChildAt(0)).getDrawable()).getBitmap();
        assertEquals(colour, firstFrame.getPixel(50, 50));
        assertEquals(10, ((SeekBar) row.getChildAt(1)).getProgress());
        assertTrue(((CheckBox) row.getChildAt(2)).isChecked());
    }

    @Test
    public void controlsStoreTheirSettings() {
        String bat = Host.art("sprite_bat");
        LinearLayout row = (LinearLayout) content.getChildAt(8);
        ((CheckBox) row.getChildAt(2)).setChecked(false);
        slide((SeekBar) row.getChildAt(1), 3);
        ((CheckBox) content.getChildAt(3)).setChecked(false);
        slide((SeekBar) content.getChildAt(5), 80);

        // The keys are the art file name plus Enabled for a row's checkbox, the bare art file name
        // for its count, and fixed volumeLevel keys for sound.
        assertFalse(prefs.getBoolean(bat + "Enabled", true));
        assertEquals(3, prefs.getInt(bat, -1));
        assertFalse(prefs.getBoolean("volumeLevelEnabled", true));
        assertEquals(80, prefs.getInt("volumeLevel", -1));
    }

    /**
     * setProgress alone fires only onProgressChanged, so onStopTrackingTouch is called here as a
     * lifted finger would call it; the tests read the stores after it.
     */
    static void slide(SeekBar seekBar, int progress) {
        seekBar.setProgress(progress);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    }

    @Test
    public void previewButtonOpensTheChooserOnTheDeclaredWallpaperService() {
        // The chooser intent names this service as the live wallpaper component.
        activity.findViewById(R.id.previewButton).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", intent.getAction());
        ComponentName component = intent.getParcelableExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT");
        assertEquals(new ComponentName(activity, LiveWallpaperService.class), component);

        // Resolving the service with meta-data checks the manifest declaration: the BIND_WALLPAPER
        // permission and the wallpaper meta-data key.
        ResolveInfo service = activity.getPackageManager().resolveService(
                new Intent(WallpaperService.SERVICE_INTERFACE).setComponent(component), PackageManager.GET_META_DATA);
        assertEquals(Manifest.permission.BIND_WALLPAPER, service.serviceInfo.permission);
        assertTrue(service.serviceInfo.metaData.containsKey(WallpaperService.SERVICE_META_DATA));
    }

    @Test
    public void privacyButtonOpensThePolicy() {
        activity.findViewById(R.id.privacyButton).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The policy address comes from Resources.privacyPolicy.
        assertEquals(Uri.parse(Resources.privacyPolicy), intent.getData());
    }
}
