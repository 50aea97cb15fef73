// Stand-in for the AdMob SDK's view type, which is not served by any package registry. AdListener
// only names it; this plain view lets that interface compile and be implemented.
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
