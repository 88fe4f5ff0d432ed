// Replaces LitePal's LitePalSupport base class (LitePal is not on Maven Central).
package org.litepal.crud;

import android.util.Log;

import org.litepal.LitePal;

/** Base of stored models; a model declares an int or long {@code id} field. */
public class LitePalSupport {
    /** Inserts or updates the row (and the rows of the model's lists); false on a database error. */
    public boolean save() {
        try {
            LitePal.save(this);
            return true;
        } catch (RuntimeException e) {
            Log.e("LitePal", "save failed", e);
            return false;
        }
    }
}
