/*
 * Groups user-scene constants, with each nested class pairing a string tag and an int id. Every id
 * is non-negative, so it falls within the range LogWrapper.setUserSceneTag accepts.
 */
package com.renlelia.qixin.model.utils.log;

public class UserScene {

    /**
     * gif
     */
    public static final class Gif {
        public static final String TAG = "userscene_gif";
        public static final int ID = 1990;
    }

    /**
     * share
     */
    public static final class Share {
        public static final String TAG = "userscene_share";
        public static final int ID = 4390;
    }

    /**
     * GLIDE
     */
    public static final class GLIDE {
        public static final String TAG = "userscene_glide";
        public static final int ID = 3087;
    }

    /**
     * HasNewAppVersion
     */
    public static final class HasNewAppVersion {
        public static final String TAG = "userscene_has_new_app_version";
        /**
         * All five ids differ, so each scene can be told apart by its id alone.
         */
        public static final int ID = 3677;
    }

    /**
     * LoadBitmap
     */
    public static final class LoadBitmap {
        public static final String TAG = "userscene_load_bitmap";
        public static final int ID = 3678;
    }

}
