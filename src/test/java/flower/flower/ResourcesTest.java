/*
 * Checks under Robolectric that every layout XML in src/main/res/layout inflates with the app
 * theme, and that each view id a main source casts out of findViewById is in some layout with a
 * compatible class. The first test inflates every layout into a map keyed by name. It then scans
 * the text of each Java source with two regexes: one finds the layouts the file names, the other
 * finds its casts. Cast type names resolve through type(), which tries candidate class names in
 * turn. The second test pins two drawable ids that app code uses as literal numbers.
 */
package flower.flower;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /**
     * Group 1 is the layout name after R.layout.; it tells which inflated roots a source file
     * owns.
     */
    static final Pattern LAYOUT = Pattern.compile("R\\.layout\\.(\\w+)");
    /**
     * Group 1 is the cast type, possibly dotted, and group 2 the id name. The [\w.()]* part allows
     * a receiver such as view. or getView(). before findViewById, but not one with spaces or
     * arguments.
     */
    static final Pattern CAST = Pattern.compile("\\(\\s*([\\w.]+)\\s*\\)\\s*[\\w.()]*findViewById\\(\\s*R\\.id\\.(\\w+)\\s*\\)");

    /** Each layout of the app inflates; each id a source file casts from its layouts is there, of that type. */
    @Test
    public void every_layout_inflates_and_holds_the_views_the_code_casts() throws Exception {
        // The theme wrapper lets layouts that use theme attributes resolve during inflation
        // instead of failing.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        Map<String, View> layouts = new HashMap<>();
        // The path is relative, so the test must run from the module root; list() returns null for
        // a missing directory, which would throw here.
        for (String file : new File("src/main/res/layout").list()) {
            // For example, "activity_main.xml" becomes "activity_main", the field name looked up
            // in R.layout.
            String name = file.replace(".xml", "");
            try {
                // The FrameLayout parent with attachToRoot false gives the root proper layout
                // params without attaching it. A name with no R.layout field throws a checked
                // exception that fails the test.
                layouts.put(name, inflater.inflate(R.layout.class.getField(name).getInt(null), new FrameLayout(context), false));
            } catch (RuntimeException e) {
                // Wraps any inflation failure with the layout name so the failing file is named in
                // the report.
                throw new AssertionError("layout " + name, e);
            }
        }
        // A lower bound that catches a listing far too short, such as one from the wrong
        // directory.
        assertTrue(layouts.size() >= 70);
        List<Path> sources;
        try (Stream<Path> s = Files.walk(Paths.get("src/main/java"))) {
            sources = s.filter(p -> p.toString().endsWith(".java")).collect(java.util.stream.Collectors.toList());
        }
        int checked = 0;
        for (Path source : sources) {
            String code = new String(Files.readAllBytes(source), "UTF-8");
            List<View> own = new ArrayList<>();
            // Every reference adds its root, duplicates included; a name not in the map adds null,
            // which the search below skips.
            for (Matcher m = LAYOUT.matcher(code); m.find(); ) own.add(layouts.get(m.group(1)));
            // Files that name no layout are skipped, so their casts are never checked.
            if (own.isEmpty()) continue;
            for (Matcher m = CAST.matcher(code); m.find(); ) {
                // Null when no candidate class loads; then only the id's presence is checked.
                Class<?> type = type(code, source, m.group(1));
                int id = R.id.class.getField(m.group(2)).getInt(null);
                View found = null;
                // The file's own layouts are searched first, so an id that appears in several
                // layouts is checked against the one the file inflates.
                for (View root : own) if (root != null && (found = root.findViewById(id)) != null) break;
                // Falls back to every layout, covering casts whose layout is named in some other
                // source file.
                if (found == null) for (View root : layouts.values()) if ((found = root.findViewById(id)) != null) break;
                String where = source.getFileName() + ": R.id." + m.group(2);
                assertNotNull(where + " is in no layout", found);
                // isInstance accepts subclasses, so a cast to a supertype such as View always
                // passes when the id is found.
                if (type != null) assertTrue(where + " is " + found.getClass().getName() + ", not " + type.getName(), type.isInstance(found));
                checked++;
            }
        }
        // Guards against the regex silently matching too few casts.
        assertTrue(checked > 200);
    }

    /** The class a cast names: from the file's imports, its own package, or android.widget / android.view. */
    static Class<?> type(String code, Path source, String name) {
        // The import must end in exactly ".name;"; the name is quoted so dots in it match
        // literally.
        Matcher imp = Pattern.compile("import ([\\w.]+\\." + Pattern.quote(name) + ");").matcher(code);
        List<String> tries = new ArrayList<>();
        if (imp.find()) tries.add(imp.group(1));
        tries.add(name);
        tries.add("android.widget." + name);
        tries.add("android.view." + name);
        Matcher pkg = Pattern.compile("package ([\\w.]+);").matcher(code);
        if (pkg.find()) tries.add(pkg.group(1) + "." + name);
        // The first class that loads wins, in this order: the import, the name as written (for
        // fully qualified casts), android.widget, android.view, then the file's own package. For
        // example, "TextView" with no import resolves to android.widget.TextView.
        for (String t : tries) {
            try {
                return Class.forName(t);
            } catch (ClassNotFoundException e) {
                // next
            }
        }
        return null;
    }

    @Test
    public void the_drawables_the_code_loads_by_number_resolve() {
        Context context = RuntimeEnvironment.getApplication();
        // res://flower.flower/2131165371 (GroupArticleActivity) and 2131165372 (FragmentMarket)
        assertEquals(2131165371, R.drawable.article_default_head);
        assertEquals(2131165372, R.drawable.market_default_image);
        assertNotNull(context.getResources().getDrawable(2131165371, null));
        assertNotNull(context.getResources().getDrawable(2131165372, null));
    }
}
