/*
 * Keeps its text on one line and shrinks the font until the text fits the view width, falling back
 * to an ellipsis once the size drops below iMinFontDP (12 unless setMinFontSizeDP changes it).
 * calcTextSize always starts from iOrigTextSize, the size last set from outside, and runs when the
 * width changes, the text changes or setTextSize(float) sets a new size. A typeface named by the
 * customTypeface attribute is loaded from assets and cached in a static map shared by all
 * instances.
 */
package com.cylerix.client.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.mobsandgeeks.ui.R;

import java.util.HashMap;
import java.util.Map;

public class SingleLineTextView extends TextView
{
	private static final float DEFAUL_MIN_TEXT_SIZE_DP = 12;

	/**
	 * Keyed by asset path, so each font file is created once per process however many views use
	 * it.
	 */
	private static Map<String, Typeface> mTypefaces;

	private float	 		  	  iMinFontDP;
	private float 		  		  iOrigTextSize;
	private int   		  		  iViewWidth;
	private TextUtils.TruncateAt  iTruncateAt;

	
	
	public SingleLineTextView(Context context)
	{
		super(context);
		iMinFontDP = DEFAUL_MIN_TEXT_SIZE_DP;
		iTruncateAt = TextUtils.TruncateAt.MIDDLE;
		init(null);
	}

	public SingleLineTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		iMinFontDP = DEFAUL_MIN_TEXT_SIZE_DP;
		iTruncateAt = TextUtils.TruncateAt.MIDDLE;
		init( attrs );
	}

	public SingleLineTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		iMinFontDP = DEFAUL_MIN_TEXT_SIZE_DP;
		iTruncateAt = TextUtils.TruncateAt.MIDDLE;
		init( attrs );
	}


	public void setMinFontSizeDP( float aMinDP )
	{
		// Takes effect at the next calcTextSize; it does not refit at once.
		iMinFontDP = aMinDP;
	}

	private void init(AttributeSet attrs)
	{
		readCustomTypeFace( attrs );

		// needed as someone might call setTextSize first
		iOrigTextSize = getTextSize();

		setMaxLines( 1 );
		setSingleLine();
	}

	private void readCustomTypeFace( AttributeSet attrs)
	{
		if ( attrs != null )
		{
			if ( mTypefaces == null )
			{
				mTypefaces = new HashMap<String, Typeface>();
			}

			// Skipped in the layout editor, where the asset font is not loaded.
			if ( !isInEditMode() )
			{
				TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.TypefaceTextView);

				if (array != null)
				{
					final String typefaceAssetPath = array.getString(R.styleable.TypefaceTextView_customTypeface);

					if (typefaceAssetPath != null)
					{
						Typeface typeface = null;
						if (mTypefaces.containsKey(typefaceAssetPath))
						{
							typeface = mTypefaces.get(typefaceAssetPath);
						}
						else
						{
							AssetManager assets = getContext().getAssets();

							typeface = Typeface.createFromAsset(assets, typefaceAssetPath);
							mTypefaces.put(typefaceAssetPath, typeface);
						}

						setTypeface(typeface);
					}

					array.recycle();
				}
			}
		}
	}

	
	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
	{
		super.onSizeChanged(width, height, oldWidth, oldHeight);

		// Only a real width change triggers a recompute; a height change alone does not.
		if ( iViewWidth != width )
		{
			iViewWidth = width;
			calcTextSize();
		}
	}


	private void calcTextSize()
	{
		// Returns early before init has read the size or before the first layout has given a
		// width.
		if ( (iOrigTextSize == 0) || (iViewWidth == 0) )
		{
			return;
		}

		// Clears any earlier ellipsis so text that now fits is shown whole.
		setEllipsize( null );

		// Content width is the view width less both paddings and 10 more pixels, e.g. 320 wide
		// with 16 + 16 padding leaves 278.
		final int extPadding = 10;
		int    textViewPadding        = getPaddingLeft() + getPaddingRight() + extPadding;
		int    textContentWidth       = iViewWidth - textViewPadding;
			   boolean					runLoop				    = true;
		final  TextPaint 				paint 		            = new TextPaint();
			   			 			    paint.setTypeface( getTypeface() );

		final String   text       		= getText().toString();
		final float    minFontSizePX 	= Utils.getPixelsFromDps( getContext(), iMinFontDP );

		final int 	   textFontSizeBefore = (int) iOrigTextSize;
			   int     textFontSize	 	 = textFontSizeBefore;

		// shrink the font until the text fits the width or the minimal size is passed
		while ( runLoop )
		{
			paint.setTextSize( textFontSize );

			final int textWidthSize = (int) paint.measureText( text );
			// Example: with minFontSizePX 24 and the text still too wide at 24, the size drops to
			// 23; 23 is below the minimum, so the loop stops, the ellipsis is set and 23 is kept.
			if ( textWidthSize > textContentWidth && (textFontSize >= minFontSizePX))
			{
				textFontSize--;
			}
			else
			{
				if ( textFontSize < minFontSizePX )
				{
					setEllipsize( iTruncateAt );
				}

				runLoop = false;
			}
		}

		// The two-argument setTextSize is not overridden here, so this leaves iOrigTextSize alone
		// and the next pass starts again from the original size.
		setTextSize( TypedValue.COMPLEX_UNIT_PX, textFontSize );
	}

	public void setTruncateAt( TextUtils.TruncateAt aTruncateAt )
	{
		// Used by calcTextSize only when the smallest size still does not fit; the default is
		// MIDDLE.
		iTruncateAt = aTruncateAt;		
	}
	

	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int before, final int after)
	{
		super.onTextChanged(text, start, before, after );

		// Each text change refits from iOrigTextSize, so shorter text can grow back to it.
		calcTextSize();
	}

	@Override
	public void setTextSize(float size)
	{
		super.setTextSize( size );

		// size is in scaled points; iOrigTextSize keeps the pixels that it came to.
		if ( iOrigTextSize != getTextSize() )
		{
			// Recomputes only when the pixel size really changed.
			iOrigTextSize = getTextSize();
			calcTextSize();
		}
	}

}
