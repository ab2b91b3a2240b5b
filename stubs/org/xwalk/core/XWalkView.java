// Stand-in for the Crosswalk web runtime, which no registry serves: a view that fetches the pages
// it is given and tells its resource client how each load ended. It renders nothing and has no
// script engine.
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.xwalk.core.internal.XWalkViewInternal;

public class XWalkView extends XWalkViewInternal {

    public static final int RELOAD_NORMAL = 0;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final XWalkSettings settings = new XWalkSettings();
    private final Map<String, Object> javascriptInterfaces = new HashMap<String, Object>();
    private XWalkResourceClient resourceClient = new XWalkResourceClient(this);
    private volatile String url;
    private volatile String lastScript;

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Fetches an http URL off the main thread; a javascript: URL is only kept
    public void load(final String url, String content) {
        if (url.startsWith("javascript:")) {
            lastScript = url;
            return;
        }
        this.url = url;
        new Thread() {
            @Override
            public void run() {
                int code;
                String description;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    code = connection.getResponseCode();
                    description = connection.getResponseMessage();
                    connection.disconnect();
                } catch (Exception e) {
                    code = -1;
                    description = e.toString();
                }
                final int errorCode = code;
                final String errorDescription = description;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (errorCode == HttpURLConnection.HTTP_OK) {
                            resourceClient.onLoadFinished(XWalkView.this, url);
                        } else {
                            resourceClient.onReceivedLoadError(XWalkView.this, errorCode, errorDescription, url);
                        }
                    }
                });
            }
        }.start();
    }

    public void reload(int mode) {
        load(url, null);
    }

    public String getUrl() {
        return url;
    }

    // The last javascript: URL given to load
    public String getLastScript() {
        return lastScript;
    }

    public void addJavascriptInterface(Object object, String name) {
        javascriptInterfaces.put(name, object);
    }

    // The object that a page reaches under the given name
    public Object getJavascriptInterface(String name) {
        return javascriptInterfaces.get(name);
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }

    public XWalkSettings getSettings() {
        return settings;
    }

    public void clearCache(boolean includeDiskFiles) {
    }

    public void pauseTimers() {
    }

    public void resumeTimers() {
    }

    public void onHide() {
    }

    public void onShow() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onNewIntent(Intent intent) {
    }
}
