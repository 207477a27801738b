/*
 * Checks ad placement in MainActivity under three ad configurations served as config/kenya.json,
 * and the rule by which native ads are spliced into the station list. The first three tests launch
 * the app and inspect the banner containers, the list rows and the click counter kept in Prefs.
 * The last test calls MainActivity's private insertAds by reflection on plain lists.
 */
package com.zenraro.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.zenraro.radioapp.Kenya.R;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdsTest extends AppTestBase {

    /**
     * The tests read child 0 of a banner container as the AdMob banner and child 1 as the Audience
     * Network one.
     */
    private View banner(int container, int child) {
        return ((ViewGroup) view(container)).getChildAt(child);
    }

    private void waitForNativeAds() throws Exception {
        // Waits until some list item is not a Station, then lets the rows redraw.
        until(() -> rows().contains("ad"));
        frames();
    }

    @Test
    public void admobBannerNativeRowsInEveryModeAndAnInterstitialEveryFourthAction() throws Exception {
        launch();
        assertTrue(banner(R.id.ad_view_container_upper_bottom, 0) instanceof com.google.android.gms.ads.AdView);
        assertEquals(View.VISIBLE, banner(R.id.ad_view_container_upper_bottom, 0).getVisibility());
        assertEquals(View.GONE, banner(R.id.ad_view_container_upper_bottom, 1).getVisibility());
        waitForNativeAds();
        // 11 stations plus one native ad make 12 items, with the ad at index 5.
        assertEquals(12, rows().size());
        assertEquals("ad", rows().get(5));
        assertNotNull(row(5).findViewById(R.id.ad_media));

        // list dark, grid dark, list dark: the counter runs up to interstitial_count (3)
        for (int i = 1; i <= 3; i++) {
            click(R.id.layout_mode);
            // Each action before the fourth raises number_click by one, giving 1, 2 and 3.
            assertEquals(i, Prefs.getInt(main, "number_click"));
            assertTrue(row(5).findViewById(R.id.ad_view) instanceof UnifiedNativeAdView);
        }
        assertNotNull(row(5).findViewById(R.id.ad_body));
        // the fourth action shows the interstitial first, then runs: list white
        click(R.id.layout_privacy);
        // Once the interstitial has been shown the counter is back to 0, and the privacy action
        // has switched to the white theme, shown by the ic_night icon.
        assertEquals(0, Prefs.getInt(main, "number_click"));
        assertEquals(R.drawable.ic_night, drawn(view(R.id.img_privacy)));
        assertNotNull(row(5).findViewById(R.id.ad_body));
        click(R.id.layout_mode);
        // The next action starts counting again from 1.
        assertEquals(1, Prefs.getInt(main, "number_click"));
        assertNotNull(row(5).findViewById(R.id.ad_media));
        assertEquals(R.drawable.btn_white_big, drawn(row(0).findViewById(R.id.layout_row)));
        click(R.id.img_search);
        click(R.id.img_close);
        // Closing the search brings back the full-list title.
        assertEquals("All (11 stations)", text(view(R.id.txt_title)));
    }

    @Test
    public void audienceNetworkServesBannerAndNativeRows() throws Exception {
        // ad_type 1 with banner_position 0 moves the banner to the top container and serves
        // Audience Network ads.
        serve("config/kenya.json", "{\"ad_type\": 1, \"banner_position\": 0}");
        launch();
        assertEquals(View.VISIBLE, banner(R.id.ad_view_container_top, 1).getVisibility());
        assertEquals(View.GONE, banner(R.id.ad_view_container_top, 0).getVisibility());
        waitForNativeAds();
        assertTrue(adapter().getItems().get(5) instanceof NativeAd);
        assertTrue(row(5).findViewById(R.id.ad_view) instanceof NativeAdLayout);
        click(R.id.layout_mode);
        assertNotNull(row(5).findViewById(R.id.ad_choices_container));
    }

    @Test
    public void adTypeTwoFallsBackToAdmobWhenAudienceNetworkFails() throws Exception {
        // ad_type 2 with empty Audience Network ids expects AdMob to supply both the banner, shown
        // under the top, and the native rows.
        serve("config/kenya.json", "{\"ad_type\": 2, \"banner_position\": 1, \"fan_banner\": \"\", \"fan_native\": \"\"}");
        launch();
        assertEquals(View.VISIBLE, banner(R.id.ad_view_container_under_top, 0).getVisibility());
        waitForNativeAds();
        assertTrue(adapter().getItems().get(5) instanceof UnifiedNativeAd);
    }

    /**
     * Fills the activity's nativeAds list with this many empty ads, runs insertAds on items in
     * place with false as its flag, and returns the indexes that now hold an ad.
     */
    private List<Object> insertAds(List<Object> items, int ads) {
        ArrayList<Object> nativeAds = ReflectionHelpers.getField(main, "nativeAds");
        nativeAds.clear();
        for (int i = 0; i < ads; i++) {
            nativeAds.add(new UnifiedNativeAd());
        }
        ReflectionHelpers.callInstanceMethod(main, "insertAds",
                ClassParameter.from(ArrayList.class, items), ClassParameter.from(boolean.class, false));
        List<Object> positions = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof UnifiedNativeAd) {
                positions.add(i);
            }
        }
        return positions;
    }

    private static ArrayList<Object> stations(int count) {
        ArrayList<Object> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            items.add(new Station());
        }
        return items;
    }

    @Test
    public void adsGoAtFiveOrOneThenTwentyOneAndTwentyThreeApartAndOnlyOnce() throws Exception {
        launch();
        ArrayList<Object> longList = stations(60);
        // In 60 stations the ads land at 5, 26 (21 later) and 49 (23 later), so only three of the
        // four ads are placed; a second call on the same list adds no more ads.
        assertEquals(Arrays.asList(5, 26, 49), insertAds(longList, 4));
        assertEquals(Arrays.asList(5, 26, 49), insertAds(longList, 4));
        ArrayList<Object> shortList = stations(3);
        // A 3-item list takes a single ad at index 1 instead of 5.
        assertEquals(Arrays.asList(1), insertAds(shortList, 2));
        assertEquals(Arrays.asList(1), insertAds(shortList, 2));
        // An empty list, or no ads to place, leaves the list without ads.
        assertEquals(Arrays.asList(), insertAds(stations(0), 2));
        assertEquals(Arrays.asList(), insertAds(stations(9), 0));
    }
}
