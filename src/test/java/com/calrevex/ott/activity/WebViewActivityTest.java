/*
 * Builds each activity through Robolectric's full setup lifecycle and checks the views it leaves
 * behind: the web screen's WebView, the page it was asked to load and its viewport settings, and
 * the first child of the test screen's content root.
 */
package com.calrevex.ott.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.calrevex.ott.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void webScreenShowsTheTvPageFittedToTheScreen() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        WebView page = activity.findViewById(R.id.page_view);
        // The Robolectric shadow records the URL passed to loadUrl without fetching it, so this
        // checks the request made, not a rendered page.
        assertEquals("https://lss3.ottvendor.example/OTT/tv.php", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertTrue(page.getSettings().getUseWideViewPort());
        assertTrue(page.getSettings().getLoadWithOverviewMode());
    }

    @Test
    public void testScreenShowsItsLayout() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof FrameLayout);
        // The activity's context field must hold the activity itself.
        assertEquals(activity, activity.context);
    }
}
