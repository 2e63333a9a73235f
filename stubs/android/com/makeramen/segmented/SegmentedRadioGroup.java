/*
 * Stand-in for the segmented-control widget library: a RadioGroup that a layout can hold
 * (the Apps tab's Local/Web switch). It keeps RadioGroup's behaviour; no segment styling.
 */
package com.makeramen.segmented;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * Unlike the library's class, this one doesn't override onFinishInflate to give its buttons
 * segment backgrounds.
 */
public class SegmentedRadioGroup extends RadioGroup {

	public SegmentedRadioGroup(Context context) {
		super(context);
	}

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
