package com.g.pulse;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * A Switch whose state can be set without firing its change listener, so that rebinding a list
 * row sends no message.
 */
public class CustomSwitch extends Switch {
	private OnCheckedChangeListener mListener = null;

	public CustomSwitch(Context context) {
		super(context);
	}

	public CustomSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		mListener = listener;
		super.setOnCheckedChangeListener(listener);
	}

	public void setCheckedEx(Boolean checked) {
		super.setOnCheckedChangeListener(null);
		setChecked(checked);
		super.setOnCheckedChangeListener(mListener);
	}
}
