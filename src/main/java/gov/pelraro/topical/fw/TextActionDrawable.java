/*
 * Draws an image with a text label under it, centring the narrower of the two below the wider.
 * init lays everything out lazily and only once, with a null mTitlePaint marking that it has not
 * run yet; draw and both intrinsic size getters call it first. Because init never runs again,
 * setTextSize and setPadding take effect only when called before the first of those calls.
 */
package gov.pelraro.topical.fw;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class TextActionDrawable extends Drawable {

	private Drawable mDrawable;
	private String mText;
	/**
	 * Label size in pixels, applied to the paint in init.
	 */
	private float mTextSize = 20;
	private Paint mTitlePaint;
	private Rect mImageBounds;
	private Rect mTitleBounds;
	private int mPadding = 0;
	

	private float baseline;

	public TextActionDrawable(Drawable image, String text) {
		mText = text;
		mDrawable = image;
	}

	public void draw(Canvas canvas) {
		init();
		mDrawable.setBounds(mImageBounds);
		mDrawable.draw(canvas);
		canvas.drawText(mText, mTitleBounds.left, baseline, mTitlePaint);
	}

	public int getIntrinsicHeight() {
		init();
		// Height is the larger of the label's bottom plus padding and twice the image height.
		int h1 = mPadding + mTitleBounds.bottom;
		int h2 = mImageBounds.height() * 2;
		return Math.max(h1, h2);
	}

	public int getIntrinsicWidth() {
		init();
		int w1 =  Math.max(mTitleBounds.right, mImageBounds.right);
		return mPadding + w1;
	}

	public void setAlpha(int alpha) {
	}

	public void setColorFilter(ColorFilter cf) {
	}

	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
	private void init() {
		if (mTitlePaint == null) {
			mImageBounds = new Rect();
			if (mDrawable.getIntrinsicHeight() > 0 &&
					mDrawable.getIntrinsicWidth() > 0) {
				mImageBounds.right = mDrawable.getIntrinsicWidth();
				mImageBounds.bottom = mDrawable.getIntrinsicHeight();
			} else {
				// A 24x24 box is used when the drawable reports no positive intrinsic size.
				mImageBounds.right = 24;
				mImageBounds.bottom = 24;
			}
			mTitlePaint = new Paint();
			mTitlePaint.setColor(Color.WHITE);
			mTitlePaint.setAntiAlias(true);
			mTitlePaint.setTypeface(Typeface.DEFAULT);
			mTitlePaint.setTextSize(mTextSize);
			mTitlePaint.setTextAlign(Paint.Align.LEFT);
			mTitleBounds = new Rect();
			// The text bounds come back relative to a baseline at y=0, with the top negative; the
			// offset below moves them under the image.
			mTitlePaint.getTextBounds(mText, 0, mText.length(), mTitleBounds);
			
			Paint.FontMetrics titleMetrics = mTitlePaint.getFontMetrics();
			baseline = (float)mImageBounds.bottom + titleMetrics.descent + titleMetrics.leading - titleMetrics.ascent;
			mTitleBounds.offset(0, (int)baseline);
			// The baseline used to draw, rounded; the title bounds were already moved with the
			// value computed just above.
			baseline = (float) mImageBounds.bottom + Math.round(2.0f * titleMetrics.descent - titleMetrics.ascent + titleMetrics.leading);
			int titleWidth = mTitleBounds.width();
			int imageWidth = mImageBounds.width();
			// center the narrower of image and title under the wider one
			int shift = (imageWidth - titleWidth) / 2;	
			if (imageWidth < titleWidth) {
				mImageBounds.offset(-shift, 0);
			} else if (imageWidth > titleWidth) {
				mTitleBounds.offset(shift, 0);
			}
			
			// Padding moves both boxes down and right, and the intrinsic size getters add it again
			// on the far side.
			mImageBounds.offset(mPadding, mPadding);
			mTitleBounds.offset(mPadding, mPadding);
			
		}		
	}

	public float getTextSize() {
		return mTextSize;
	}

	public void setTextSize(float textSize) {
		mTextSize = textSize;
	}

	public int getPadding() {
		return mPadding;
	}

	public void setPadding(int padding) {
		mPadding = padding;
	}	
}
