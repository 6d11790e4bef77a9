package com.cysalin.rpp

import android.content.Context
import android.text.Editable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/** An edit field that reports cut, copy and paste from its context menu to a listener. */
class CutCopyPasteEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle,
) : AppCompatEditText(context, attrs, defStyleAttr) {

    interface OnCutCopyPasteListener {
        fun onCut()
        fun onCopy()
        fun onPaste()
    }

    private var listener: OnCutCopyPasteListener? = null

    /** An edit field always holds an editable text. */
    override fun getText(): Editable = super.getText()!!

    fun setOnCutCopyPasteListener(listener: OnCutCopyPasteListener?) {
        this.listener = listener
    }

    override fun onTextContextMenuItem(id: Int): Boolean {
        // The edit happens first, so the listener sees the text already cut or pasted.
        val handled = super.onTextContextMenuItem(id)
        when (id) {
            android.R.id.cut -> listener?.onCut()
            android.R.id.copy -> listener?.onCopy()
            android.R.id.paste -> listener?.onPaste()
        }
        // The framework's answer is returned; the listener never changes whether the item counts
        // as handled.
        return handled
    }
}
