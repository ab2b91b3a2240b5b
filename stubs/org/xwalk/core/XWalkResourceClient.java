// Stand-in for the Crosswalk web runtime: told on the main thread how a load ended.
package org.xwalk.core;

import org.xwalk.core.internal.XWalkViewInternal;

public class XWalkResourceClient {

    public XWalkResourceClient(XWalkView view) {
    }

    public void onLoadFinished(XWalkViewInternal view, String url) {
    }

    public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
    }
}
