/*
 * Adds nothing to the base watcher; it only exposes a constructor that passes on the field and the
 * maximum length.
 */
package com.dradavex.onelinecreditcard.watchers;

import com.dradavex.onelinecreditcard.SoftEditText;

@SuppressWarnings({"weakerAccess", "unused"})


public class CvcTextWatcher extends SmartTextWatcher {

    public CvcTextWatcher(SoftEditText editText, int maxLength) {
        super(editText, maxLength);
    }
}
