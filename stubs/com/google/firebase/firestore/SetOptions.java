// Stand-in for Cloud Firestore com.google.firebase.firestore.SetOptions.
package com.google.firebase.firestore;

public final class SetOptions {
    final boolean merge;

    private SetOptions(boolean merge) {
        this.merge = merge;
    }

    /** set() then keeps the stored fields that the new data does not name (nested maps are merged too). */
    public static SetOptions merge() {
        // Only merge() exists here; Firestore also offers mergeFields.
        return new SetOptions(true);
    }
}
