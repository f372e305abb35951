// Stand-in for material-about-library com.danielstone.materialaboutlibrary.util.DefaultViewTypeManager (the stand-in
// adapter builds its rows itself).
package com.danielstone.materialaboutlibrary.util;

public class DefaultViewTypeManager extends ViewTypeManager {
}
