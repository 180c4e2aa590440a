/*
 * Static helpers of two kinds: view and theme utilities built on the Android framework, AppCompat
 * and Material Components, and parsers that stream a JSON string through android.util.JsonReader
 * into model objects. The attribute helpers try a resource id first and then fall back to the raw
 * attribute, while getThemeInt and requireThemeInt both go through resolveThemeValue. Every parser
 * follows the same sequence: beginObject, a loop over names that reads known keys into fields and
 * skips the rest with nextString(), then endObject and close. File helpers build paths under the
 * app-private directory from getDirPath, which fileExists relies on. The only shared state is
 * sInstance, created lazily by getInstance(2).
 */
package app.ui.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.JsonReader;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewParent;

import app.model.Catalog;
import app.model.Channel;
import app.model.Episode;
import app.model.FeatureFlag;
import app.model.FeatureFlags;
import app.model.Profile;
import app.model.Program;
import app.model.Season;
import app.model.Settings2;
import app.model.StatusInfo;
import app.model.TagList;
import app.service.handler.TypeHandler;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.TintTypedArray;
import androidx.core.graphics.ColorUtils;

import com.google.android.material.circularreveal.CircularRevealWidget;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.CutCornerTreatment;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.RoundedCornerTreatment;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public final class ViewUtils {
    /**
     * Holds the handler that getInstance creates on its first call with type 2 and returns on
     * every later call with that type. Because it is public and not final, other code can also
     * read it or replace it.
     */
    public static TypeHandler sInstance;
    
    /**
     * Only 3, 5, 9, 14, 15 and 16 are mapped. Any other value returns defaultMode unchanged, which
     * may be null.
     */
    public static PorterDuff.Mode parseTintMode(final int value, final PorterDuff.Mode defaultMode) {
        // Values 3, 5 and 9 are checked by the nested ifs, and 14 to 16 by the switch. For
        // example, 9 passes the first two checks and returns SRC_ATOP. A value of 14 fails all
        // three checks and reaches case 14, which gives MULTIPLY. A value of 4 lands in the
        // default branch.
        if (value != 3) {
            if (value != 5) {
                if (value != 9) {
                    switch (value) {
                        default: {
                            return defaultMode;
                        }
                        case 16: {
                            return PorterDuff.Mode.ADD;
                        }
                        case 15: {
                            return PorterDuff.Mode.SCREEN;
                        }
                        case 14: {
                            return PorterDuff.Mode.MULTIPLY;
                        }
                    }
                }
                else {
                    return PorterDuff.Mode.SRC_ATOP;
                }
            }
            else {
                return PorterDuff.Mode.SRC_IN;
            }
        }
        else {
            return PorterDuff.Mode.SRC_OVER;
        }
    }
    
    public static ColorStateList getTintColorStateList(final Context context, final TintTypedArray attributes, final int index) {
        // The resource id path is tried first, and attributes.getColorStateList(index) is used when
        // the attribute is absent, its id is 0 or the lookup returns null.
        if (attributes.getWrappedTypeArray().hasValue(index)) {
            // The default of 0 is what a literal value such as an inline color gives, since it is
            // not a reference. That sends it to the fallback below.
            final int resourceId = attributes.getWrappedTypeArray().getResourceId(index, 0);
            if (resourceId != 0) {
                // Context.getColorStateList resolves the id against this context's theme, so
                // theme-dependent color selectors take their themed values.
                final ColorStateList colorStateList = context.getColorStateList(resourceId);
                if (colorStateList != null) {
                    return colorStateList;
                }
            }
        }
        // Reading the value directly from the array covers inline colors written straight into
        // XML, which have no resource id.
        return attributes.getColorStateList(index);
    }
    
    public static ColorStateList getColorStateList(final Context context, final TypedArray typedArray, final int index) {
        // A color resource id is looked up through the context first.
        // typedArray.getColorStateList(index) covers a missing attribute, a 0 id or a null lookup.
        if (typedArray.hasValue(index)) {
            // As above, an inline value yields 0 here and is read directly by
            // typedArray.getColorStateList at the end.
            final int resourceId = typedArray.getResourceId(index, 0);
            if (resourceId != 0) {
                final ColorStateList colorStateList = context.getColorStateList(resourceId);
                if (colorStateList != null) {
                    return colorStateList;
                }
            }
        }
        return typedArray.getColorStateList(index);
    }
    
    public static Drawable getDrawable(final Context context, final TypedArray typedArray, final int index) {
        // The resource id path is tried first; typedArray.getDrawable(index) is the fallback when
        // the attribute is missing, the id is 0 or the lookup gives null.
        if (typedArray.hasValue(index)) {
            final int resourceId = typedArray.getResourceId(index, 0);
            if (resourceId != 0) {
                // AppCompatResources is used instead of the array's own loader so that the id is
                // inflated through AppCompat, which also handles vector and themed drawables on
                // older platforms.
                final Drawable drawable = AppCompatResources.getDrawable(context, resourceId);
                if (drawable != null) {
                    return drawable;
                }
            }
        }
        // This also returns whatever the array holds for a literal value, such as a plain color,
        // which TypedArray turns into a ColorDrawable.
        return typedArray.getDrawable(index);
    }
    
    public static int getThemeInt(final View view, final int attributeId) {
        // The view's canonical class name only labels the exception text that requireThemeInt
        // throws when the theme lacks the attribute.
        return requireThemeInt(view.getContext(), attributeId, view.getClass().getCanonicalName());
    }
    
    public static int compositeColors(final int backgroundColor, final int color, final float alphaFraction) {
        // The alpha passed on is color's own alpha scaled by alphaFraction and rounded, e.g. 200 *
        // 0.5 gives 100.
        return ColorUtils.compositeColors(ColorUtils.setAlphaComponent(color, Math.round(Color.alpha(color) * alphaFraction)), backgroundColor);
    }
    
    public static boolean resolveThemeBoolean(final Context context, final int attributeId, final boolean defaultValue) {
        // An attribute the theme does not define comes back as null, and defaultValue is then
        // returned unchanged.
        final TypedValue resolveThemeValue = resolveThemeValue(context, attributeId);
        boolean value = defaultValue;
        if (resolveThemeValue != null) {
            // An attribute that resolves to any type but a boolean falls back to defaultValue
            // rather than being read as a number.
            if (resolveThemeValue.type == TypedValue.TYPE_INT_BOOLEAN) {
                // Any nonzero data counts as true, which matches how TypedValue stores booleans.
                value = (resolveThemeValue.data != 0);
            }
            else {
                value = defaultValue;
            }
        }
        return value;
    }
    
    public static int requireThemeInt(final Context context, final int attributeId, final String componentName) {
        final TypedValue resolveThemeValue = resolveThemeValue(context, attributeId);
        if (resolveThemeValue != null) {
            // data is returned raw, whatever its type. A color attribute yields its ARGB int, but
            // a dimension yields packed complex data rather than pixels, so callers must know the
            // attribute's type.
            return resolveThemeValue.data;
        }
        // The message names the attribute through getResourceName, so the attribute id must be a
        // known resource for this text to be built.
        throw new IllegalArgumentException(String.format("%1$s requires a value for the %2$s attribute to be set in your app theme. You can either set the attribute in your theme or update your theme to inherit from Theme.MaterialComponents (or a descendant).", componentName, context.getResources().getResourceName(attributeId)));
    }
    
    public static TypedValue resolveThemeValue(final Context context, final int attributeId) {
        final TypedValue typedValue = new TypedValue();
        // resolveRefs is true, so a chain of theme references is followed to its final value and
        // data holds that value rather than a reference id. A new TypedValue is created on each
        // call, so callers own the result.
        if (context.getTheme().resolveAttribute(attributeId, typedValue, true)) {
            return typedValue;
        }
        return null;
    }
    
    public static PorterDuffColorFilter createTintFilter(final Drawable drawable, final ColorStateList list, final PorterDuff.Mode mode) {
        if (list != null && mode != null) {
            // The color is chosen for the drawable's current state, with 0 (transparent) when no
            // state in the list matches. The filter holds that single color, so it must be rebuilt
            // after the drawable's state changes.
            return new PorterDuffColorFilter(list.getColorForState(drawable.getState(), 0), mode);
        }
        // A null result means no tint filter should be applied.
        return null;
    }
    
    public static boolean isRtl(final View view) {
        // The direction is only final once the view has been attached and laid out.
        return view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
    
    /**
     * Every parent is summed on every call, so this should run after the view is attached. A view
     * with no parent gets a sum of 0.
     */
    public static void updateParentElevation(final View view, final MaterialShapeDrawable drawable) {
        boolean enabled;
        // Nothing is recomputed unless the drawable's elevation overlay is enabled.
        if (drawable.isElevationOverlayEnabled()) {
            enabled = true;
        }
        else {
            enabled = false;
        }
        if (!enabled) {
            return;
        }
        // Sum of the elevations of all parent views
        float parentElevation = 0.0f;
        // The walk stops at the first parent that is not a View, such as the window's root.
        // Parents with elevations 2 and 4 give 6.
        for (ViewParent viewParent = view.getParent(); viewParent instanceof View; viewParent = viewParent.getParent()) {
            parentElevation += ((View)viewParent).getElevation();
        }
        // The drawable is updated only when the stored value actually changes, so repeated layout
        // passes do not redo the work.
        if (drawable.getParentAbsoluteElevation() != parentElevation) {
            drawable.setParentAbsoluteElevation(parentElevation);
        }
    }
    
    public static void setShapeInterpolation(final View view, final float interpolation) {
        final Drawable background = view.getBackground();
        // A background of any other type is left alone. As above, it is updated only on a real
        // change.
        if (background instanceof MaterialShapeDrawable) {
            final MaterialShapeDrawable shape = (MaterialShapeDrawable)background;
            // Interpolation scales how much of the shape's corner and edge treatments is drawn.
            if (shape.getInterpolation() != interpolation) {
                shape.setInterpolation(interpolation);
            }
        }
    }
    
    public static CornerTreatment createEdgeTreatment(final int cornerFamily) {
        // Only CUT yields CutCornerTreatment; ROUNDED and every other value yield
        // RoundedCornerTreatment.
        if (cornerFamily == CornerFamily.ROUNDED) {
            return new RoundedCornerTreatment();
        }
        // An unknown family is not rejected; it silently yields rounded corners.
        if (cornerFamily != CornerFamily.CUT) {
            return new RoundedCornerTreatment();
        }
        return new CutCornerTreatment();
    }
    
    public static void playAnimatorsTogether(final AnimatorSet animatorSet, final List<Animator> list) {
        // The longest total run is duration plus start delay. For example, A is 300 ms with a 100
        // ms delay and B is 350 ms, so the maximum is 400 ms.
        final int size = list.size();
        long max = 0L;
        for (int i = 0; i < size; ++i) {
            final Animator animator = list.get(i);
            max = Math.max(max, animator.getDuration() + animator.getStartDelay());
        }
        // Empty animator that stretches the set over the longest animation
        final Animator filler = ValueAnimator.ofInt(new int[] { 0, 0 });
        filler.setDuration(max);
        // The filler is inserted at index 0 of the caller's own list, so the list must be mutable
        // and will be one element longer afterwards. An empty list gives a set holding a single 0
        // ms filler.
        list.add(0, filler);
        animatorSet.playTogether(list);
    }
    
    public static Animator createRevealAnimator(final CircularRevealWidget revealView, final float centerX, final float centerY, final float endRadius) {
        // With a single target value, the ObjectAnimator animates the widget's reveal info from
        // its current value to the given center and radius, using the widget's evaluator.
        final ObjectAnimator revealInfoAnimator = ObjectAnimator.ofObject(revealView, CircularRevealWidget.CircularRevealProperty.CIRCULAR_REVEAL, CircularRevealWidget.CircularRevealEvaluator.CIRCULAR_REVEAL, new CircularRevealWidget.RevealInfo[] { new CircularRevealWidget.RevealInfo(centerX, centerY, endRadius) });
        // The current reveal info supplies the start radius of the platform clip animation, so it
        // must already be set on the widget.
        final CircularRevealWidget.RevealInfo revealInfo = revealView.getRevealInfo();
        if (revealInfo != null) {
            final float startRadius = revealInfo.radius;
            // The center is cast to int, which truncates. For example, 10.7 becomes 10 for the
            // platform clip, while the reveal info keeps the exact float.
            final Animator circularReveal = ViewAnimationUtils.createCircularReveal((View)revealView, (int)centerX, (int)centerY, startRadius, endRadius);
            final AnimatorSet set = new AnimatorSet();
            // Both animators run together so that the widget's reveal state and the platform clip
            // stay in step. The set is returned unstarted for the caller to start.
            set.playTogether(new Animator[] { revealInfoAnimator, circularReveal });
            return set;
        }
        throw new IllegalStateException("Caller must set a non-null RevealInfo before calling this.");
    }
    
    public static float lerp(final float start, final float stop, final float fraction) {
        // fraction = 0 gives start and fraction = 1 gives stop, e.g. lerp(10, 20, 0.25) = 12.5.
        // fraction is not clamped, so values outside 0..1 extrapolate.
        return (1.0f - fraction) * start + fraction * stop;
    }
    
    public static float distance(final float x1, final float y1, final float x2, final float y2) {
        // Euclidean distance from (x1, y1) to (x2, y2), e.g. (0, 0) to (3, 4) is 5.
        return (float)Math.hypot(x2 - x1, y2 - y1);
    }
    
    /**
     * dp is an int, so fractional dp values cannot be passed. At density 1.5, 3 dp gives 4.5 px.
     */
    public static float dpToPx(final Context context, final int dp) {
        // The result is not rounded, e.g. 8 dp at density 2.0 gives 16.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
    
    public static TagList parseHosts(final String json) throws IOException {
        final JsonReader jsonReader = new JsonReader(new StringReader(json));
        // The list is created before parsing, so input with no "hosts" key returns an empty list
        // rather than null.
        final TagList tags = new TagList();
        tags.tags = new ArrayList<String>();
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            // Each array element is appended in order and must be a string or number. Other
            // top-level values must also be strings or numbers, since they are skipped with
            // nextString().
            if ("hosts".equals(jsonReader.nextName())) {
                jsonReader.beginArray();
                while (jsonReader.hasNext()) {
                    tags.tags.add(jsonReader.nextString());
                }
                jsonReader.endArray();
            }
            else {
                jsonReader.nextString();
            }
        }
        jsonReader.endObject();
        // Input that is not a JSON object, or is malformed, throws before this point, and the
        // reader is then left unclosed.
        jsonReader.close();
        return tags;
    }
    
    // Parses categories -> channels -> programs -> clips
    public static Catalog parseCategories(final String json) throws IOException {
        // Each category becomes a Channel, each of its channels a Program, each program a Season
        // and each clip an Episode. All of them are appended in source order.
        final Catalog catalog = new Catalog();
        final JsonReader jsonReader = new JsonReader(new StringReader(json));
        catalog.items = new ArrayList<Channel>();
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            final String name = jsonReader.nextName();
            // "err_msg" is stored in catalog.errorMessage. Every other unknown key anywhere must
            // hold a string or number value, because it is skipped with nextString().
            if (name.equals("err_msg")) {
                catalog.errorMessage = jsonReader.nextString();
            }
            else if (name.equals("categories")) {
                jsonReader.beginArray();
                while (jsonReader.hasNext()) {
                    // A fresh list is created for each category before its keys are read, so
                    // "channels" fills only that category. Names default to "", so a missing key
                    // leaves an empty string.
                    final ArrayList<Program> programs = new ArrayList<Program>();
                    jsonReader.beginObject();
                    String categoryName = "";
                    String categoryImage = "";
                    while (jsonReader.hasNext()) {
                        final String categoryKey = jsonReader.nextName();
                        switch (categoryKey) {
                            case "id": {
                                // Category ids are read as integers and then discarded, so a
                                // non-integer id throws.
                                jsonReader.nextInt();
                                break;
                            }
                            case "img": {
                                categoryImage = jsonReader.nextString();
                                break;
                            }
                            case "category": {
                                categoryName = jsonReader.nextString();
                                break;
                            }
                            case "channels": {
                                jsonReader.beginArray();
                                while (jsonReader.hasNext()) {
                                    // Seasons collect per channel. live stays false unless the
                                    // "enable" key is present, and index stays 0 without "id".
                                    final ArrayList<Season> seasons = new ArrayList<Season>();
                                    jsonReader.beginObject();
                                    String title = "";
                                    String poster = "";
                                    String thumbnail = "";
                                    int index = 0;
                                    // "enable" must hold a real boolean, because nextBoolean()
                                    // does not accept strings or numbers.
                                    boolean live = false;
                                    while (jsonReader.hasNext()) {
                                        final String channelKey = jsonReader.nextName();
                                        switch (channelKey) {
                                            case "enable": {
                                                live = jsonReader.nextBoolean();
                                                break;
                                            }
                                            case "programs": {
                                                jsonReader.beginArray();
                                                while (jsonReader.hasNext()) {
                                                    // Episodes collect per program object and become
                                                    // that Season's episode list once the object closes.
                                                    final ArrayList<Episode> episodes = new ArrayList<Episode>();
                                                    jsonReader.beginObject();
                                                    String seasonName = "";
                                                    while (jsonReader.hasNext()) {
                                                        final String programKey = jsonReader.nextName();
                                                        switch (programKey) {
                                                            case "id": {
                                                                jsonReader.nextInt();
                                                                break;
                                                            }
                                                            case "name": {
                                                                seasonName = jsonReader.nextString();
                                                                break;
                                                            }
                                                            case "clips": {
                                                                jsonReader.beginArray();
                                                                while (jsonReader.hasNext()) {
                                                                    jsonReader.beginObject();
                                                                    String episodeName = "";
                                                                    String episodePoster = "";
                                                                    String extension = "";
                                                                    String hdUri = "";
                                                                    String uri = "";
                                                                    while (jsonReader.hasNext()) {
                                                                        final String clipKey = jsonReader.nextName();
                                                                        switch (clipKey) {
                                                                            case "hd_uri": {
                                                                                hdUri = jsonReader.nextString();
                                                                                break;
                                                                            }
                                                                            // "sd_uri" and "uri" both write the same variable.
                                                                            // If a clip has both, the one that appears later in
                                                                            // the object wins.
                                                                            case "sd_uri":
                                                                            case "uri": {
                                                                                uri = jsonReader.nextString();
                                                                                break;
                                                                            }
                                                                            case "extension": {
                                                                                extension = jsonReader.nextString();
                                                                                break;
                                                                            }
                                                                            case "id": {
                                                                                jsonReader.nextInt();
                                                                                break;
                                                                            }
                                                                            case "img": {
                                                                                episodePoster = jsonReader.nextString();
                                                                                break;
                                                                            }
                                                                            case "name": {
                                                                                episodeName = jsonReader.nextString();
                                                                                break;
                                                                            }
                                                                            default: {
                                                                                jsonReader.nextString();
                                                                                break;
                                                                            }
                                                                        }
                                                                    }
                                                                    jsonReader.endObject();
                                                                    // The Episode is built only after endObject, so the
                                                                    // order of keys inside a clip does not matter. Any
                                                                    // clip key that is absent stays "".
                                                                    final Episode episode = new Episode();
                                                                    episode.name = episodeName;
                                                                    episode.poster = episodePoster;
                                                                    episode.url = uri;
                                                                    episode.hdUrl = hdUri;
                                                                    episode.extension = extension;
                                                                    episodes.add(episode);
                                                                }
                                                                jsonReader.endArray();
                                                                break;
                                                            }
                                                            default: {
                                                                jsonReader.nextString();
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    jsonReader.endObject();
                                                    // A program object with no "clips" key still yields
                                                    // a Season, with an empty episode list.
                                                    final Season season = new Season();
                                                    season.name = seasonName;
                                                    season.episodes = episodes;
                                                    seasons.add(season);
                                                }
                                                jsonReader.endArray();
                                                break;
                                            }
                                            case "ch": {
                                                title = jsonReader.nextString();
                                                break;
                                            }
                                            case "id": {
                                                // The channel's "id" is the only id that is kept; it
                                                // becomes Program.index.
                                                index = jsonReader.nextInt();
                                                break;
                                            }
                                            case "img": {
                                                poster = jsonReader.nextString();
                                                break;
                                            }
                                            case "img_d": {
                                                thumbnail = jsonReader.nextString();
                                                break;
                                            }
                                            // These named keys share the default branch, so they
                                            // are skipped like any other unknown key and must hold
                                            // strings or numbers.
                                            case "num":
                                            case "type":
                                            case "img_s":
                                            case "img_s_d":
                                            default: {
                                                jsonReader.nextString();
                                                break;
                                            }
                                        }
                                    }
                                    jsonReader.endObject();
                                    // As with clips, the Program is assembled after its object
                                    // closes, from whatever keys appeared in any order.
                                    final Program program = new Program();
                                    program.index = index;
                                    program.title = title;
                                    program.logo = poster;
                                    program.thumbnail = thumbnail;
                                    program.live = live;
                                    program.seasons = seasons;
                                    programs.add(program);
                                }
                                jsonReader.endArray();
                                break;
                            }
                            case "_comment":
                            case "type":
                            default: {
                                jsonReader.nextString();
                                break;
                            }
                        }
                    }
                    jsonReader.endObject();
                    // A category with no "channels" key still yields a Channel, with an empty
                    // program list.
                    final Channel channel = new Channel();
                    channel.name = categoryName;
                    channel.logoUrl = categoryImage;
                    channel.programs = programs;
                    catalog.items.add(channel);
                }
                jsonReader.endArray();
            }
            else {
                // Unknown top-level keys are skipped. An "err_msg" key can sit beside
                // "categories", and both are kept.
                jsonReader.nextString();
            }
        }
        jsonReader.endObject();
        jsonReader.close();
        return catalog;
    }
    
    public static String getDirPath(final Context context, final String relativePath) {
        String path = null;
        try {
            // getDir creates the directory when it is missing. path is assigned only after getPath
            // returns.
            path = new ContextWrapper(context).getDir("", Context.MODE_PRIVATE).getPath();
            // relativePath is appended with no separator, so it should start with "/" to name an
            // entry inside the directory. getDir() creates the directory when it is missing.
            return path + relativePath;
        }
        catch (Exception ex) {
            // This is reached only when getDir or getPath threw, so path is still null. Callers
            // such as fileExists check for that.
            return path;
        }
    }
    
    public static FeatureFlag parseResult(final String json) throws IOException {
        final JsonReader jsonReader = new JsonReader(new StringReader(json));
        final FeatureFlag featureFlag = new FeatureFlag();
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            if ("result".equals(jsonReader.nextName())) {
                // Only the integer 1 sets the flag. Any other integer, such as 0 or 2, clears it.
                // Without a "result" key the field keeps the value FeatureFlag starts with.
                if (jsonReader.nextInt() == 1) {
                    featureFlag.enabled = true;
                }
                else {
                    featureFlag.enabled = false;
                }
            }
            else {
                jsonReader.nextString();
            }
        }
        jsonReader.endObject();
        jsonReader.close();
        return featureFlag;
    }
    
    public static StatusInfo parseVersionCode(final String json) throws IOException {
        final JsonReader jsonReader = new JsonReader(new StringReader(json));
        final StatusInfo statusInfo = new StatusInfo();
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            final String name = jsonReader.nextName();
            // Java matches switch labels by value, so placing default first changes nothing.
            // Unknown keys are still skipped only after the named cases fail to match.
            switch (name) {
                default: {
                    jsonReader.nextString();
                    break;
                }
                case "version_code": {
                    // The version code is stored as the integer given. A value that cannot be read
                    // as an int throws and ends the parse.
                    statusInfo.versionCode = jsonReader.nextInt();
                    break;
                }
                case "type": {
                    statusInfo.type = jsonReader.nextString();
                    break;
                }
                case "result": {
                    // "result" equal to 1 sets success and any other integer clears it.
                    // "version_code" must be an integer.
                    if (jsonReader.nextInt() == 1) {
                        statusInfo.success = true;
                    }
                    else {
                        statusInfo.success = false;
                    }
                    break;
                }
            }
        }
        jsonReader.endObject();
        jsonReader.close();
        return statusInfo;
    }
    
    /**
     * Every key is copied into its own Settings2 field, and "result" sets enabled in the same way
     * as the other parsers. Keys that are absent leave their fields at their starting values.
     */
    public static Settings2 parseAccount(final String json) throws IOException {
        final JsonReader jsonReader = new JsonReader(new StringReader(json));
        final Settings2 settings2 = new Settings2();
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            final String name = jsonReader.nextName();
            switch (name) {
                default: {
                    jsonReader.nextString();
                    break;
                }
                case "aaa_user_id": {
                    // The user id must be readable as an int, unlike the other identifiers, which
                    // are read as strings.
                    settings2.userId = jsonReader.nextInt();
                    break;
                }
                case "aaa_token": {
                    settings2.aaaToken = jsonReader.nextString();
                    break;
                }
                case "aaa_customer_id": {
                    settings2.customerId = jsonReader.nextString();
                    break;
                }
                case "vs_token": {
                    settings2.vsToken = jsonReader.nextString();
                    break;
                }
                case "result": {
                    if (jsonReader.nextInt() == 1) {
                        settings2.enabled = true;
                    }
                    else {
                        settings2.enabled = false;
                    }
                    break;
                }
            }
        }
        jsonReader.endObject();
        jsonReader.close();
        return settings2;
    }
    
    public static FeatureFlags parseSuccess(final String json) throws IOException {
        final JsonReader jsonReader = new JsonReader(new StringReader(json));
        final FeatureFlags featureFlags = new FeatureFlags();
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            // Same structure as parseResult but filling FeatureFlags: "result" equal to 1 enables
            // it, and any other key is skipped as a string.
            if ("result".equals(jsonReader.nextName())) {
                if (jsonReader.nextInt() == 1) {
                    featureFlags.enabled = true;
                }
                else {
                    featureFlags.enabled = false;
                }
            }
            else {
                jsonReader.nextString();
            }
        }
        jsonReader.endObject();
        jsonReader.close();
        return featureFlags;
    }
    
    public static Profile parseWifiSettings(final String json) throws IOException {
        final JsonReader jsonReader = new JsonReader(new StringReader(json));
        final Profile profile = new Profile();
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            final String name = jsonReader.nextName();
            // Each key ending in "_5g" fills its own field, separate from the key without the
            // suffix. For example, "ssid" and "ssid_5g" set ssid and ssid5g independently.
            switch (name) {
                default: {
                    jsonReader.nextString();
                    break;
                }
                case "result": {
                    // Here the true branch breaks early rather than using else, but the outcome
                    // matches the other parsers: 1 gives true and any other integer gives false.
                    if (jsonReader.nextInt() == 1) {
                        profile.enabled = true;
                        break;
                    }
                    profile.enabled = false;
                    break;
                }
                case "passphrase_5g": {
                    profile.passphrase5g = jsonReader.nextString();
                    break;
                }
                case "passphrase": {
                    profile.passphrase = jsonReader.nextString();
                    break;
                }
                case "auth_5g": {
                    profile.auth5g = jsonReader.nextString();
                    break;
                }
                case "auth": {
                    profile.auth = jsonReader.nextString();
                    break;
                }
                case "ssid_5g": {
                    profile.ssid5g = jsonReader.nextString();
                    break;
                }
                case "ssid": {
                    profile.ssid = jsonReader.nextString();
                    break;
                }
            }
        }
        jsonReader.endObject();
        jsonReader.close();
        return profile;
    }
    
    // Deletes everything below the given directory, except directories named "AAA"
    public static void deleteFilesRecursive(final Context context, final String pathname) {
        // listFiles returns null when the path is not a directory or cannot be read, which the
        // check below handles.
        final File[] listFiles = new File(pathname).listFiles();
        // A missing or unreadable directory has nothing to delete.
        if (listFiles == null) {
            return;
        }
        for (int i = 0; i < listFiles.length; ++i) {
            // Plain files directly inside the directory are deleted. The directory given as
            // pathname is itself never deleted.
            if (listFiles[i].isFile()) {
                new StringBuilder().append("Remove: ").append(listFiles[i]).toString();
                listFiles[i].delete();
            }
            else if (listFiles[i].isDirectory() && !"AAA".equals(listFiles[i].getName())) {
                deleteFilesRecursive(context, listFiles[i].getAbsolutePath());
                new StringBuilder().append("Remove: ").append(listFiles[i]).toString();
                // The results of delete() are not checked, so an entry that cannot be removed
                // stays in place and the loop carries on.
                listFiles[i].delete();
            }
        }
    }
    
    // Shared handler for type 2, null for any other type
    public static TypeHandler getInstance(final int type) {
        // Any type other than 2, including 0 and negative values, returns null with no handler
        // created.
        if (type != 2) {
            return null;
        }
        // The handler is created on the first call with type 2, and every later call returns that
        // same object.
        if (ViewUtils.sInstance == null) {
            ViewUtils.sInstance = new TypeHandler();
        }
        return ViewUtils.sInstance;
    }
    
    public static boolean isLargeFont(final Context context) {
        // The threshold is inclusive: a scale of 1.3 counts as large, 1.15 does not.
        return context.getResources().getConfiguration().fontScale >= 1.3f;
    }
    
    public static boolean isExtraLargeFont(final Context context) {
        // Because the thresholds are inclusive, any scale of 2.0 or more also satisfies
        // isLargeFont.
        return context.getResources().getConfiguration().fontScale >= 2.0f;
    }
    
    public static boolean fileExists(final Context context, final String pathname) {
        // pathname is appended to the private directory path just as in getDirPath, so it should
        // begin with a separator. A null from getDirPath makes this return false.
        final String dirPath = getDirPath(context, pathname);
        return dirPath != null && new File(dirPath).exists();
    }
}
