/*
 * Collects shared constants for the ad package: server endpoints, a log tag, default colours and
 * width, an 8000 ms display time and a default request interval of 30.
 */
package com.welvefen.adlib_android;

public class AdConstants {

    protected final static String AD_URL = "http://ade.adnova.example/a/p1";
    protected final static String TEST_URL = "http://ade.adnova.example/t/test";
    protected final static String LOG = "Adnova SDK";
    protected static final int DEFAULT_TEXT_COLOR = -1;
    protected static final int DEFAULT_WIDTH = 320;

    //for display
    protected static final int DEFAULT_BG_COLOR = 0;
    protected static final int DEFAULT_DIS_SECOND = 8000;//8s
    protected static final int DEFAULT_RequestInterval = 30;//Default ad request interval

}
