/*
 * Callbacks that deliver loaded profiles, with a flag saying whether to drop the old ones, or
 * report a load error.
 */
package com.ed.mvc.listener;

import com.galsarex.obj_class.Profile;

import java.util.ArrayList;

public interface InterestListener {


    /*
        加載對象資料
     */
    public void onLoadProfileComplete(ArrayList<Profile> profiles, boolean isNeedRemoveOld);

    public void onLoadError();
}
