// Stand-in for the Crosswalk web runtime: the settings that XWalkView.getSettings() returns.
package org.xwalk.core;

public class XWalkSettings {

    public void setCacheMode(int mode) {
    }
}
