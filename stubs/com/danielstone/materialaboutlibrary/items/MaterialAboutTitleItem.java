// Stand-in for material-about-library com.danielstone.materialaboutlibrary.items.MaterialAboutTitleItem (the
// card's heading row: icon, text and description).
package com.danielstone.materialaboutlibrary.items;

public class MaterialAboutTitleItem extends MaterialAboutItem {

    private MaterialAboutTitleItem(Builder builder) {
        super(null, builder.text, null, builder.desc, null, builder.icon, null);
    }

    @Override
    public boolean isTitle() {
        return true;
    }

    public static class Builder {
        private int text;
        private int desc;
        private int icon;

        public Builder text(int text) {
            this.text = text;
            return this;
        }

        public Builder desc(int desc) {
            this.desc = desc;
            return this;
        }

        public Builder icon(int icon) {
            this.icon = icon;
            return this;
        }

        public MaterialAboutTitleItem build() {
            return new MaterialAboutTitleItem(this);
        }
    }
}
