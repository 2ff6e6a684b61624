package b5

import android.widget.Toast

/** The last toast shown by a throttled prompt, shared by every screen. */
var lastToast: Toast? = null

/** When [lastToast] was shown (ms). */
var lastToastTime: Long = 0L
