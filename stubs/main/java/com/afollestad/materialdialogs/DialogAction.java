// Stand-in for Material Dialogs (its AAR needs the Android support libraries, which no registry here serves).
package com.afollestad.materialdialogs;

public enum DialogAction {
    /**
     * No NEUTRAL, unlike Material Dialogs.
     */
    POSITIVE, NEGATIVE
}
