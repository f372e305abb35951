/*
 * Hides the soft keyboard with the focused view's window token or, when nothing has focus, the
 * decor view's token.
 */
package shared.kit.system

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.FragmentActivity

class KeyboardHelper {
    fun hideKeyboard(activity: FragmentActivity) {
        val view = activity.currentFocus ?: activity.window.decorView
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
