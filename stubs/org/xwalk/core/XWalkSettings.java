// Stand-in for the Crosswalk web runtime: the settings that XWalkView.getSettings() returns.
package org.xwalk.core;

public class XWalkSettings {

    public static final int LOAD_NO_CACHE = 2;

    public void setCacheMode(int mode) {
    }
}
