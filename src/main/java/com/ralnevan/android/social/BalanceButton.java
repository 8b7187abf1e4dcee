package com.ralnevan.android.social;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.ralnevan.android.social.common.Service;

/**
 * The button that opens the bank UI. Its coin art is a placeholder drawn in code: a gold plate
 * with the region's word for the balance.
 */
public abstract class BalanceButton extends View {
	private static final int COIN_COLOR = 0xFFE6B422;
	private static final int TEXT_COLOR = 0xFF4A2C00;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Rect mRect = new Rect();

	protected BalanceButton(Context context) {
		super(context);
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Service.showBankUi(null);
			}
		});
	}

	/**
	 * The word shown on the button.
	 */
	protected abstract String getLabel();

	public void initialize(Rect rect) {
		mRect = new Rect(rect);
		requestLayout();
	}

	/**
	 * The button drawn into a bitmap of the initialized size, or null when that size is empty.
	 */
	public Bitmap getImage() {
		if (mRect.width() <= 0 || mRect.height() <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(mRect.width(), mRect.height(), Bitmap.Config.ARGB_8888);
		drawButton(new Canvas(bitmap), mRect.width(), mRect.height());
		return bitmap;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(mRect.width(), widthMeasureSpec), resolveSize(mRect.height(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawButton(canvas, getWidth(), getHeight());
	}

	private void drawButton(Canvas canvas, int width, int height) {
		float radius = Math.min(width, height) / 4f;
		mPaint.setColor(COIN_COLOR);
		canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, mPaint);

		mPaint.setColor(TEXT_COLOR);
		mPaint.setFakeBoldText(true);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(Math.min(height / 2f, width / (getLabel().length() + 1f)));
		float baseline = height / 2f - (mPaint.descent() + mPaint.ascent()) / 2f;
		canvas.drawText(getLabel(), width / 2f, baseline, mPaint);
	}
}
