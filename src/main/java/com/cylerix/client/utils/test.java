/*
 * Behaves as a plain TextView: its only override, onDraw, hands straight to the superclass.
 */
package com.cylerix.client.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class test extends TextView
{
	public test( Context context, AttributeSet attrs )
	{
		super( context, attrs );
	}

	@Override
	protected void onDraw( Canvas aCanvas )
	{
		super.onDraw( aCanvas );
	}
}
