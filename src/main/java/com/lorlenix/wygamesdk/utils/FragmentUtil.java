package com.lorlenix.wygamesdk.utils;

import android.app.Fragment;
import android.app.FragmentManager;

public class FragmentUtil {

    /**
     * Shows the fragment in the container, in place of the one there.
     */
    public static void showFragment(FragmentManager fragmentManager, Fragment fragment, int containerId) {
        fragmentManager.beginTransaction().replace(containerId, fragment).commit();
    }
}
