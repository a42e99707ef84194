/*
 * Draws the image drawable clipped to a circle or to a rounded rectangle, scaled to fill the view
 * as center-crop does. The constructor reads the shape and radius attributes. Each onDraw turns
 * the drawable into a bitmap, maps it through a scale-and-centre matrix into a shader, and paints
 * the shape with that shader.
 */
package com.quatavia.nmgapp.tools.imageView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.quatavia.nmgapp.R;

/**
 * 圆形或圆角图片：type circle(0) / round(1)，圆角半径 borderRadius
 */
public class RoundImageView extends ImageView {

	private static final int TYPE_CIRCLE = 0;

	private int type;
	private float borderRadius;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Matrix matrix = new Matrix();

	public RoundImageView(Context context) {
		this(context, null);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The default corner radius is 10 dp, used when the borderRadius attribute is absent; a
		// missing type attribute selects the circle.
		float def = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
				getResources().getDisplayMetrics());
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
		borderRadius = a.getDimension(R.styleable.RoundImageView_borderRadius, def);
		type = a.getInt(R.styleable.RoundImageView_type, TYPE_CIRCLE);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable d = getDrawable();
		int w = getWidth();
		int h = getHeight();
		// Without a drawable, an intrinsic size or a laid-out size there is nothing to scale
		// against, so the plain ImageView drawing is used.
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || w == 0 || h == 0) {
			super.onDraw(canvas);
			return;
		}
		Bitmap bmp = toBitmap(d);
		BitmapShader shader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		// 按centerCrop缩放
		float scale = Math.max(w * 1f / bmp.getWidth(), h * 1f / bmp.getHeight());
		// The larger ratio makes the bitmap cover both sides: a 200x100 view and a 50x50 bitmap
		// give scale 4, so a 200x200 image is shifted up by 50 and its middle shows.
		matrix.setScale(scale, scale);
		matrix.postTranslate((w - bmp.getWidth() * scale) / 2, (h - bmp.getHeight() * scale) / 2);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);
		// Any type other than 0 draws the rounded rectangle.
		if (type == TYPE_CIRCLE) {
			canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, paint);
		} else {
			canvas.drawRoundRect(new RectF(0, 0, w, h), borderRadius, borderRadius, paint);
		}
	}

	private Bitmap toBitmap(Drawable d) {
		if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
			return ((BitmapDrawable) d).getBitmap();
		}
		// Drawables not backed by a bitmap are rendered into a new ARGB_8888 bitmap at their
		// intrinsic size, on every draw.
		Bitmap bmp = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		d.setBounds(0, 0, c.getWidth(), c.getHeight());
		d.draw(c);
		return bmp;
	}
}
