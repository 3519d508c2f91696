/*
 * Probes the parent class names an AndromoActivity reports by loading each one with Class.forName.
 * The first name that loads gives true, and any other kind of activity always gets false.
 */
package com.brameto.lagutasyarosmalaoffline;

import android.app.Activity;

/**
 * Tells whether a screen has a parent screen in the app to go up to.
 */
class ParentChecker {

    /**
     * True when one of the activity's parent class names names a class of the app.
     *
     * @param style Navigation style of the app ("material")
     */
    boolean isReachable(Activity activity, String style) {
        if (activity instanceof AndromoActivity) {
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    // Loading a class this way also runs its static initializer the first time.
                    Class.forName(name);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not part of this app
                }
            }
        }
        return false;
    }
}
