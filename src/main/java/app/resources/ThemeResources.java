/*
 * Static helpers that resolve a resource id to a drawable or a color state list, passing drawables
 * to AppCompat's shared resource manager and colors to ContextCompat.
 */
package app.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;

public abstract class ThemeResources
{
    public static Drawable getDrawable(Context context, int resId)
    {
        return ResourceManagerInternal.get().getDrawable(context, resId);
    }

    public static ColorStateList getColorStateList(Context context, int resId)
    {
        return ContextCompat.getColorStateList(context, resId);
    }
}
