package flower.flower;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void every_layout_inflates_from_the_linked_resources() throws Exception {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        int n = 0;
        for (String file : new File("src/main/res/layout").list()) {
            String name = file.replace(".xml", "");
            try {
                assertNotNull(inflater.inflate(R.layout.class.getField(name).getInt(null), new FrameLayout(context), false));
            } catch (RuntimeException e) {
                throw new AssertionError("layout " + name, e);
            }
            n++;
        }
        assertTrue(n >= 70);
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
