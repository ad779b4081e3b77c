package app.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.T_2;

public abstract class ThemeResources
{
    public static Drawable getDrawable(Context context, int resId)
    {
        return T_2.h().j(context, resId);
    }

    public static ColorStateList getColorStateList(Context context, int resId)
    {
        return compat.ContextColors.getColorStateList(context, resId);
    }
}
