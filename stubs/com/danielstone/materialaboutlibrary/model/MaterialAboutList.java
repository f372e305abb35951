// Stand-in for material-about-library com.danielstone.materialaboutlibrary.model.MaterialAboutList (cards in order).
package com.danielstone.materialaboutlibrary.model;

import java.util.ArrayList;
import java.util.Arrays;

public class MaterialAboutList {
    private final ArrayList<MaterialAboutCard> cards;

    public MaterialAboutList(MaterialAboutCard... cards) {
        this.cards = new ArrayList<>(Arrays.asList(cards));
    }

    public ArrayList<MaterialAboutCard> getCards() {
        return cards;
    }
}
