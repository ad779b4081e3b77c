/*
 * Checks that ThemeResources resolves the app's resources under Robolectric: the nav_logo drawable
 * comes back 48 pixels wide and the colorPrimary colour state list has the expected default
 * colour.
 */
package app.resources;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.obdalix.app.R$color;
import com.obdalix.app.R$drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeResourcesTest {
    @Test
    public void returnsTheAppsDrawableAndColourStateList() {
        Context context = RuntimeEnvironment.getApplication();
        Drawable logo = ThemeResources.getDrawable(context, R$drawable.nav_logo);
        assertEquals(48, logo.getIntrinsicWidth());
        // getDefaultColor is the colour the state list gives when none of its states match.
        assertEquals(0xFF3F51B5, ThemeResources.getColorStateList(context, R$color.colorPrimary).getDefaultColor());
    }
}
