/*
 * An EditText subclass that adds no behaviour of its own; its three constructors pass straight to
 * EditText, so it can be built in code or inflated from layout XML.
 */
package com.galtetor.sms.subviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The PIN field of the password screen, filled by the screen's own key pad.
 */
public class CustomEditText extends EditText {

	public CustomEditText(Context context) {
		super(context);
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
