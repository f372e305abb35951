// Stand-in for material-about-library com.danielstone.materialaboutlibrary.items.MaterialAboutItem: one row of a card.
// A text or icon is kept either as a resource id (resolved when shown) or as a value.
package com.danielstone.materialaboutlibrary.items;

import android.content.Context;
import android.graphics.drawable.Drawable;

public abstract class MaterialAboutItem {
    final CharSequence text;
    final int textRes;
    final CharSequence subText;
    final int subTextRes;
    final Drawable icon;
    final int iconRes;
    final MaterialAboutItemOnClickAction onClickAction;

    MaterialAboutItem(CharSequence text, int textRes, CharSequence subText, int subTextRes, Drawable icon, int iconRes,
                      MaterialAboutItemOnClickAction onClickAction) {
        this.text = text;
        this.textRes = textRes;
        this.subText = subText;
        this.subTextRes = subTextRes;
        this.icon = icon;
        this.iconRes = iconRes;
        this.onClickAction = onClickAction;
    }

    public CharSequence getText(Context context) {
        return textRes != 0 ? context.getText(textRes) : text;
    }

    public CharSequence getSubText(Context context) {
        return subTextRes != 0 ? context.getText(subTextRes) : subText;
    }

    public Drawable getIcon(Context context) {
        return iconRes != 0 ? context.getDrawable(iconRes) : icon;
    }

    public MaterialAboutItemOnClickAction getOnClickAction() {
        return onClickAction;
    }

    /** Title items show larger text. */
    public abstract boolean isTitle();
}
