// Stand-in for material-about-library com.danielstone.materialaboutlibrary.items.MaterialAboutActionItem (a row with
// icon, text, optional sub text and a click action).
package com.danielstone.materialaboutlibrary.items;

import android.graphics.drawable.Drawable;

public class MaterialAboutActionItem extends MaterialAboutItem {

    private MaterialAboutActionItem(Builder builder) {
        // Sub text can only be given as a value here, while the library's builder also takes a
        // string resource.
        super(builder.text, builder.textRes, builder.subText, 0, builder.icon, builder.iconRes, builder.onClickAction);
    }

    @Override
    public boolean isTitle() {
        return false;
    }

    public static class Builder {
        private CharSequence text;
        private int textRes;
        private CharSequence subText;
        private Drawable icon;
        private int iconRes;
        private MaterialAboutItemOnClickAction onClickAction;

        public Builder text(CharSequence text) {
            this.text = text;
            textRes = 0;
            return this;
        }

        public Builder text(int text) {
            textRes = text;
            this.text = null;
            return this;
        }

        public Builder subText(CharSequence subText) {
            this.subText = subText;
            return this;
        }

        public Builder icon(Drawable icon) {
            this.icon = icon;
            iconRes = 0;
            return this;
        }

        public Builder icon(int icon) {
            iconRes = icon;
            this.icon = null;
            return this;
        }

        public Builder setOnClickAction(MaterialAboutItemOnClickAction onClickAction) {
            this.onClickAction = onClickAction;
            return this;
        }

        public MaterialAboutActionItem build() {
            return new MaterialAboutActionItem(this);
        }
    }
}
