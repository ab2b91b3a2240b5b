// Stand-in for the Crosswalk web runtime, which no registry serves: a plain view with no renderer.
package org.xwalk.core.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class XWalkViewInternal extends FrameLayout {

    public XWalkViewInternal(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
