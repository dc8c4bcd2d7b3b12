/*
 * Finds out once per process whether text given right gravity is actually drawn on the left, and
 * lets other code flip such views to left gravity. The detector view draws its probe text, right
 * and top aligned, into an offscreen bitmap, finds the first pixel that differs from the bitmap's
 * center, and records in static fields whether it lies in the left half. It then removes itself
 * from its parent; swapAlignment does nothing until that test has run.
 */
package com.cylerix.client.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class TextAlignmentDetector extends TextView
{
	static public 		  boolean  sTestPerformed = false;
	static public 		  boolean  sReversedTextAlignment = false;
	

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	static public void swapAlignment( TextView aTextView )
	{
		if ( aTextView == null || !sTestPerformed )
		{
			return;
		}

		if ( sReversedTextAlignment )
		{
			// Replaces the RIGHT bits with LEFT: RIGHT|TOP, 0x35, minus RIGHT 0x05 is 0x30, and OR
			// LEFT 0x03 gives 0x33, LEFT|TOP.
			if ( (aTextView.getGravity() & Gravity.RIGHT) == Gravity.RIGHT )
			{
				int newGravity = aTextView.getGravity() - Gravity.RIGHT;
				newGravity = newGravity | Gravity.LEFT;
				aTextView.setGravity( newGravity );
			}
		}
	}

	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	private static final String cProbeText = "\ufffd\ufffd\ufffd";

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	public TextAlignmentDetector( Context context, AttributeSet attrs )
	{
		super( context, attrs );

		setText( cProbeText );
		setGravity( Gravity.RIGHT | Gravity.TOP );
		setTextColor( Color.BLACK );
	}

	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	@Override
	protected void onDraw( Canvas aCanvas )
	{
		// check for text alignment only once per Application 
		if ( !sTestPerformed )
		{
			final int canvasWidth = aCanvas.getWidth();
			final int canvasHeight = aCanvas.getHeight();

			System.out.println("" + canvasWidth + "x" + canvasHeight);

			// Draws into a bitmap filled yellow rather than the screen canvas, so the probe text
			// never appears on screen.
			Bitmap canvasBitmap = Bitmap.createBitmap( canvasWidth, canvasHeight, Bitmap.Config.RGB_565);
			Canvas canvas       = new Canvas( canvasBitmap );

	   	  					   canvas.drawRGB( 255, 255, 0 );

			super.onDraw( canvas );

			// The center pixel is taken as the background color; rows are scanned top to bottom,
			// each left to right.
			int bkColor     = canvasBitmap.getPixel(canvasWidth / 2, canvasHeight / 2);
			int firstXIndex = -1;

			for ( int yi = 0; (yi < canvasHeight) && (firstXIndex == -1); yi++ )
			{
				for ( int xi = 0; (xi < canvasWidth) && (firstXIndex == -1); xi++ )
				{
					final int pixelColor = canvasBitmap.getPixel(xi, yi);
					if ( bkColor != pixelColor )
					{
						firstXIndex = xi;
						break;
					}
				}
			}

			// Example: on a 200-pixel-wide canvas, a first differing pixel at x 30 is below 100,
			// so right-aligned text was drawn on the left and alignment counts as reversed;
			// finding no differing pixel leaves it false.
			boolean reversedTextAlignment = (firstXIndex != -1) && ( firstXIndex < (canvasWidth / 2) );

			sReversedTextAlignment = reversedTextAlignment;
			System.out.println("sReversedTextAlignment: " + sReversedTextAlignment);

			canvasBitmap.recycle();

			sTestPerformed = true;

			ViewGroup parent = (ViewGroup)getParent();
			// The view expects a ViewGroup parent and leaves it once the test has run.
			parent.removeView( this );
		}
	}
}
