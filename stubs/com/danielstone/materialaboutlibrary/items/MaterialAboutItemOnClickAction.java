// Stand-in for material-about-library com.danielstone.materialaboutlibrary.items.MaterialAboutItemOnClickAction.
package com.danielstone.materialaboutlibrary.items;

public interface MaterialAboutItemOnClickAction {
    void onClick();
}
