package jp.co.imobile.sdkads.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Stand-in for the i-mobile inline ad view, which no registry here serves: an empty RelativeLayout
 * that the layout can hold and into which an ad's views go.
 */
public class ImobileInlineView extends RelativeLayout {

	public ImobileInlineView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
