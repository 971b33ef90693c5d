/*
 * Static helpers that each make one platform call, so callers can reach text classification,
 * rendering, window, input method, back-dispatch and media capability APIs through one object; the
 * helpers share no state and can be called in any order.
 */
package androidx.activity

import android.graphics.RenderNode
import android.media.ApplicationMediaCapabilities
import android.view.WindowInsetsAnimationControlListener
import android.view.WindowManager
import android.view.inputmethod.EditorBoundsInfo
import android.view.textclassifier.TextClassification
import android.view.textclassifier.TextSelection
import android.window.OnBackInvokedDispatcher

object `ComponentDialog$$ExternalSyntheticApiModelOutline0` {
    /**
     * Takes no arguments and has an empty body, so calling it has no effect.
     */
    @JvmStatic
    fun m_4(): Unit {
    }

    /**
     * The request covers text from startIndex to endIndex, and the builder is returned before
     * build() so callers can still set options.
     */
    @JvmStatic
    fun m(text: CharSequence, startIndex: Int, endIndex: Int): TextClassification.Request.Builder = TextClassification.Request.Builder(text, startIndex, endIndex)

    @JvmStatic
    fun m_3(text: CharSequence, startIndex: Int, endIndex: Int): TextSelection.Request.Builder = TextSelection.Request.Builder(text, startIndex, endIndex)

    /**
     * A null argument yields null, while a non-null object of another type throws
     * ClassCastException.
     */
    @JvmStatic
    fun m(`object`: Any?): WindowInsetsAnimationControlListener? = `object` as WindowInsetsAnimationControlListener?

    @JvmStatic
    fun m(name: String?): RenderNode = RenderNode(name)

    /**
     * Changes the given params in place and returns nothing.
     */
    @JvmStatic
    fun m(params: WindowManager.LayoutParams, layoutInDisplayCutoutMode: Int) {
        params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
    }

    @JvmStatic
    fun m_2(): EditorBoundsInfo.Builder = EditorBoundsInfo.Builder()

    @JvmStatic
    fun m(dialog: ComponentDialog): OnBackInvokedDispatcher = dialog.getOnBackInvokedDispatcher()

    @JvmStatic
    fun m(): ApplicationMediaCapabilities.Builder = ApplicationMediaCapabilities.Builder()
}
