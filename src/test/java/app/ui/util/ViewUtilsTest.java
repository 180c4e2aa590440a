/*
 * Checks ViewUtils helpers one by one against a TestActivity context: tint-mode codes, theme
 * booleans, edge treatments, colour blending and lerp, animator grouping, the reveal animator and
 * dp conversion. It then parses a catalog JSON into Catalog, Channel, Program, season and Episode
 * objects, including missing fields and an error reply. Finally it checks that recursive deletion
 * spares AAA folders and accepts a missing path.
 */
package app.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;

import app.model.Catalog;
import app.model.Channel;
import app.model.Episode;
import app.model.Program;

import com.calrevex.ott.R;
import com.calrevex.ott.activity.TestActivity;
import com.google.android.material.circularreveal.CircularRevealFrameLayout;
import com.google.android.material.shape.CutCornerTreatment;
import com.google.android.material.shape.RoundedCornerTreatment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewUtilsTest {

    @Test
    public void viewHelpersFollowTheirRules() {
        // Each known code maps to the mode shown. A code outside them, such as 4, returns the
        // given default.
        assertSame(PorterDuff.Mode.SRC_OVER, ViewUtils.parseTintMode(3, null));
        assertSame(PorterDuff.Mode.SRC_IN, ViewUtils.parseTintMode(5, null));
        assertSame(PorterDuff.Mode.SRC_ATOP, ViewUtils.parseTintMode(9, null));
        assertSame(PorterDuff.Mode.MULTIPLY, ViewUtils.parseTintMode(14, null));
        assertSame(PorterDuff.Mode.SCREEN, ViewUtils.parseTintMode(15, null));
        assertSame(PorterDuff.Mode.ADD, ViewUtils.parseTintMode(16, null));
        assertSame(PorterDuff.Mode.XOR, ViewUtils.parseTintMode(4, PorterDuff.Mode.XOR));

        Context context = Robolectric.buildActivity(TestActivity.class).setup().get();
        // windowActionBar resolves true, and windowNoTitle resolves false even though the default
        // passed is true.
        assertTrue(ViewUtils.resolveThemeBoolean(context, R.attr.windowActionBar, false));
        assertFalse(ViewUtils.resolveThemeBoolean(context, R.attr.windowNoTitle, true));
        // a colour is not a boolean, and an attribute the theme lacks is not set: the default stays
        assertTrue(ViewUtils.resolveThemeBoolean(context, R.attr.colorPrimary, true));
        assertTrue(ViewUtils.resolveThemeBoolean(context, R.attr.layout_anchor, true));

        // Code 1 gives a cut corner; 0 and any other value shown, such as 7, give a rounded one.
        assertTrue(ViewUtils.createEdgeTreatment(1) instanceof CutCornerTreatment);
        assertTrue(ViewUtils.createEdgeTreatment(0) instanceof RoundedCornerTreatment);
        assertTrue(ViewUtils.createEdgeTreatment(7) instanceof RoundedCornerTreatment);

        // Half white over black gives 127.5 per channel, which ends as 0x7F with full alpha.
        assertEquals(0xFF7F7F7F, ViewUtils.compositeColors(Color.WHITE, Color.BLACK, 0.5f));
        // 10 + (20 - 10) × 0.25 = 12.5. A fraction of 2 gives 30, so the result is not clamped to
        // the range.
        assertEquals(12.5f, ViewUtils.lerp(10, 20, 0.25f), 0f);
        assertEquals(30f, ViewUtils.lerp(10, 20, 2f), 0f);

        ValueAnimator delayed = ValueAnimator.ofInt(0, 1).setDuration(300);
        delayed.setStartDelay(100);
        List<Animator> animators = new ArrayList<>(Arrays.<Animator>asList(delayed, ValueAnimator.ofInt(0, 1).setDuration(250)));
        // The helper adds one animator to the list, and the first animator's duration now reads
        // 400, its 100 ms delay plus its 300 ms length.
        ViewUtils.playAnimatorsTogether(new AnimatorSet(), animators);
        assertEquals(3, animators.size());
        assertEquals(400, animators.get(0).getDuration());

        try {
            // With these arguments the call throws IllegalStateException; the test fails if it
            // returns.
            ViewUtils.createRevealAnimator(new CircularRevealFrameLayout(context), 10.7f, 20f, 30f);
            fail();
        } catch (IllegalStateException expected) {
        }

        float density = context.getResources().getDisplayMetrics().density;
        // 8 dp converts to 8 times the display density.
        assertEquals(8 * density, ViewUtils.dpToPx(context, 8), 0f);
    }

    @Test
    public void parseCategoriesReadsTheCatalogShape() throws Exception {
        // Nesting is categories to Channel, channels to Program, programs to season and clips to
        // Episode. The trailing {} becomes a Program with default fields.
        Catalog catalog = ViewUtils.parseCategories("{\"categories\":[{\"category\":\"News\",\"channels\":["
                + "{\"id\":7,\"ch\":\"One\",\"enable\":true,\"img\":\"logo\",\"programs\":[{\"name\":\"P\",\"clips\":["
                + "{\"name\":\"c\",\"uri\":\"first\",\"sd_uri\":\"second\",\"hd_uri\":\"hd\",\"extension\":\"mp4\"},"
                + "{\"sd_uri\":\"first\",\"uri\":\"second\"}]}]},{}]}]}");
        assertNull(catalog.errorMessage);
        Channel category = catalog.items.get(0);
        assertEquals("News", category.name);
        // A category without a logo gets an empty string, not null.
        assertEquals("", category.logoUrl);
        Program one = category.programs.get(0);
        // id, ch, img and enable fill index, title, logo and live.
        assertEquals(7, one.index);
        assertEquals("One", one.title);
        assertEquals("logo", one.logo);
        assertTrue(one.live);
        Episode clip = one.seasons.get(0).episodes.get(0);
        // In both clips, url takes whichever of uri and sd_uri comes later in the object.
        assertEquals("second", clip.url);
        assertEquals("hd", clip.hdUrl);
        assertEquals("mp4", clip.extension);
        assertEquals("second", one.seasons.get(0).episodes.get(1).url);
        // A missing extension gives an empty string.
        assertEquals("", one.seasons.get(0).episodes.get(1).extension);
        Program empty = category.programs.get(1);
        // An empty object gives index 0, an empty title, live false and no seasons.
        assertEquals(0, empty.index);
        assertEquals("", empty.title);
        assertFalse(empty.live);
        assertTrue(empty.seasons.isEmpty());

        Catalog refused = ViewUtils.parseCategories("{\"err_msg\":\"expired\"}");
        // err_msg fills errorMessage and leaves items empty.
        assertEquals("expired", refused.errorMessage);
        assertTrue(refused.items.isEmpty());
    }

    @Test
    public void deleteFilesRecursiveKeepsAaaFoldersAndPassesAMissingOne() throws Exception {
        File root = Files.createTempDirectory("files").toFile();
        File kept = new File(root, "AAA/img/a.png");
        File gone = new File(root, "cache/a.png");
        kept.getParentFile().mkdirs();
        gone.getParentFile().mkdirs();
        kept.createNewFile();
        gone.createNewFile();
        // The first argument is null in both calls. Files under the AAA folder remain, while the
        // cache folder itself is removed.
        ViewUtils.deleteFilesRecursive(null, root.getPath());
        assertTrue(kept.exists());
        assertFalse(gone.getParentFile().exists());
        // A path that does not exist passes without an exception.
        ViewUtils.deleteFilesRecursive(null, new File(root, "not-yet-made").getPath());
    }
}
