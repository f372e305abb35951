// Stand-in for material-about-library (com.github.daniel-stoneuk:material-about-library)
// com.danielstone.materialaboutlibrary.util.ViewTypeManager: the adapter's view factory type.
package com.danielstone.materialaboutlibrary.util;

public abstract class ViewTypeManager {
}
