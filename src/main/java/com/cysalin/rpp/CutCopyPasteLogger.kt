package com.cysalin.rpp

import android.util.Log

/** The calculator field's cut, copy and paste listener: the watchers do the work, it logs. */
class CutCopyPasteLogger : CutCopyPasteEditText.OnCutCopyPasteListener {
    override fun onCut() {
        Log.d(TAG, "cut")
    }

    override fun onCopy() {
        Log.d(TAG, "copy")
    }

    override fun onPaste() {
        Log.d(TAG, "paste")
    }

    companion object {
        /**
         * One tag for all three events, so filtering on it shows the field's clipboard use.
         */
        const val TAG = "CalculatorInput"
    }
}
