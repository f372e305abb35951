// Stand-in for material-about-library com.danielstone.materialaboutlibrary.model.MaterialAboutCard (an optional title
// and its rows).
package com.danielstone.materialaboutlibrary.model;

import com.danielstone.materialaboutlibrary.items.MaterialAboutItem;

import java.util.ArrayList;

public class MaterialAboutCard {
    private final int titleRes;
    private final ArrayList<MaterialAboutItem> items;

    private MaterialAboutCard(int titleRes, ArrayList<MaterialAboutItem> items) {
        this.titleRes = titleRes;
        this.items = items;
    }

    /** 0 when the card has no title. */
    public int getTitleRes() {
        return titleRes;
    }

    public ArrayList<MaterialAboutItem> getItems() {
        return items;
    }

    public static class Builder {
        private int titleRes;
        private final ArrayList<MaterialAboutItem> items = new ArrayList<>();

        public Builder title(int title) {
            titleRes = title;
            return this;
        }

        public Builder addItem(MaterialAboutItem item) {
            items.add(item);
            return this;
        }

        public MaterialAboutCard build() {
            return new MaterialAboutCard(titleRes, new ArrayList<>(items));
        }
    }
}
