/*
 * Lets the user reshape a bitmap by moving the vertices of a grid laid over it, and draws the
 * result with Canvas.drawBitmapMesh. setWarpBitmap copies the image and builds an evenly spaced
 * vertex grid in mVerts, with an untouched copy in mOrig. Each touch event is mapped from view to
 * bitmap coordinates and, depending on mode, moves the vertices near the finger toward it, away
 * from it, along the recent finger motion, or back toward mOrig. onDraw fits the warped mesh into
 * the view and fills the margins with black. recalcAndDraw renders the warped mesh into
 * bitmapSave, which getWarpBitmap returns.
 */
package com.bralato.bestbodyshape.main;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WarpView extends View {
	public static final int MODE_WARP_PULL = 0;
	public static final int MODE_WARP_PUSH = 1;
	public static final int MODE_WARP_MOVE = 2;
	public static final int MODE_WARP_ERASER = 3;
	/**
	 * Number of mesh cells across. The constructors pass the same value for HEIGHT, and the
	 * row-stride and loop arithmetic below depend on the two being equal.
	 */
	private int WIDTH;
	private int HEIGHT;
	/**
	 * With WIDTH equal to HEIGHT this is 2 * (WIDTH + 1), the number of floats in one mesh row.
	 * The warp loops and the vertical grid lines use it as the row stride.
	 */
	private int SUM;
	private int GRID;
	private int COUNT;

	private Bitmap bitmap;
	private Bitmap bitmapSave;

	/**
	 * Current vertex positions in bitmap pixels, stored as x,y pairs row by row. createMesh fills
	 * it and the warp methods edit it in place.
	 */
	private float[] mVerts;
	/**
	 * The undistorted grid. Only warpEraser reads it, to pull vertices back toward their starting
	 * places.
	 */
	private float[] mOrig;
	/**
	 * Aliases mVerts once createMesh has run. It stays null until then, so touches that arrive
	 * before a bitmap is set change nothing.
	 */
	private float[] dst;
	private int mLastWarpX;
	private int mLastWarpY;
	private Matrix mInverse;
	private float sc;
	private float mdx;
	private float mdy;
	int circleRadius;
	private int mode;
	private Paint paint;
	private Paint blackPaint;
	private Paint pointPaint;
	private Paint circlePaint;
	/**
	 * Recent touch positions, at most 10, used by warpMove to estimate the drag direction.
	 */
	private List<PointF> points;
	public boolean showGrid;
	RectF rectBlack;
	float circleX;
	float circleY;
	public boolean touchCircle = false;
	float divideValue = 0;

	/**
	 * Every constructor sizes the mesh at a sixth of OptionActivity.width cells per side but does
	 * not build it yet, because no bitmap exists. For a width of 1080 that gives 180 cells and 181
	 * * 181 vertices.
	 */
	public WarpView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		reinitializeValue(OptionActivity.width / 6, OptionActivity.width / 6,
				false, MODE_WARP_MOVE);
	}

	public WarpView(Context context, AttributeSet attrs) {
		super(context, attrs);
		reinitializeValue(OptionActivity.width / 6, OptionActivity.width / 6,
				false, MODE_WARP_MOVE);
	}

	public WarpView(Context context) {
		super(context);
		reinitializeValue(OptionActivity.width / 6, OptionActivity.width / 6,
				false, MODE_WARP_MOVE);
	}

	/**
	 * Discards all mesh state and reallocates the arrays for the new size. Vertex positions are
	 * filled only if createMesh is true, and that path needs bitmap to be set already, because
	 * createMesh reads its size.
	 */
	public void reinitializeValue(int width, int height, boolean createMesh,
			int mode) {
		divideValue = width;
		mVerts = null;
		mOrig = null;
		dst = null;
		points = null;
		mInverse = null;
		rectBlack = null;
		WIDTH = width;
		HEIGHT = height;
		SUM = WIDTH + 1 + HEIGHT + 1;
		GRID = width;
		COUNT = (WIDTH + 1) * (HEIGHT + 1);
		this.mode = mode;
		showGrid = false;
		mVerts = new float[COUNT * 2];
		mOrig = new float[COUNT * 2];
		mInverse = new Matrix();
		sc = 1;
		mdx = 0;
		mdy = 0;
		rectBlack = new RectF();
		points = new ArrayList<PointF>();
		mLastWarpX = -9999;
		if (createMesh) {
			createMesh();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public void setWarpBitmap(Bitmap bitmap) {
		// The mesh is built from this copy, so createMesh in init must come after it.
		this.bitmap = bitmap.copy(Config.ARGB_8888, true);
		this.bitmap.setHasAlpha(true);
		init();
	}

	/**
	 * Stays null until recalcAndDraw has run once, since nothing else assigns bitmapSave.
	 */
	public Bitmap getWarpBitmap() {
		return this.bitmapSave;
	}

	/**
	 * The paints must exist before draw does anything, because draw returns early while paint is
	 * null.
	 */
	private void init() {
		setFocusable(true);
		pointPaint = new Paint();
		pointPaint.setStrokeWidth(1);
		pointPaint.setColor(Color.BLACK);
		pointPaint.setStrokeCap(Paint.Cap.ROUND);
		pointPaint.setStrokeJoin(Paint.Join.ROUND);
		paint = new Paint();
		paint.setColor(Color.TRANSPARENT);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		blackPaint = new Paint();
		blackPaint.setColor(Color.BLACK);
		blackPaint.setStyle(Paint.Style.FILL);
		circlePaint = new Paint();
		circlePaint.setStrokeWidth(2);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setColor(Color.GREEN);
		circlePaint.setAntiAlias(true);
		createMesh();
	}

	/**
	 * Spaces the vertices evenly so that the grid spans exactly 0..width and 0..height of the
	 * bitmap. For example, with WIDTH 4 and a 200x100 bitmap, x takes 0, 50, ..., 200 and y takes
	 * 0, 25, ..., 100.
	 */
	private void createMesh() {
		float bmw = bitmap.getWidth();
		float bmh = bitmap.getHeight();
		int index = 0;
		for (int y = 0; y <= WIDTH; y++) {
			float fy = (y * bmh) / divideValue;
			for (int x = 0; x <= WIDTH; x++) {
				float fx = (x * bmw) / divideValue;
				setXY(mVerts, index, fx, fy);
				setXY(mOrig, index, fx, fy);
				index += 1;
				dst = mVerts;
			}
		}
	}

	public void toggleGrid() {
		showGrid = !showGrid;
		invalidate();
	}

	/**
	 * Rebuilds the grid from the current bitmap, which throws away every warp applied so far.
	 */
	public void restore() {
		init();
		invalidate();
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	private static void setXY(float[] array, int index, float x, float y) {
		array[index * 2 + 0] = x;
		array[index * 2 + 1] = y;
	}

	/**
	 * Replaces the image with b2 and keeps the existing warp by scaling the vertices to the new
	 * size. For example, going from 200x100 to 400x200 moves a vertex at (50,25) to (100,50).
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public void recalcAndDraw(Bitmap b2) {
		// The old size is read before disposeBitmaps recycles the old bitmap.
		float oldW = bitmap.getWidth();
		float oldH = bitmap.getHeight();

		disposeBitmaps();
		bitmap = b2.copy(Config.ARGB_8888, true);
		bitmap.setHasAlpha(true);
		bitmapSave = b2.copy(Config.ARGB_8888, true);
		bitmapSave.setHasAlpha(true);
		float scaleX = bitmapSave.getWidth() / oldW;
		float scaleY = bitmapSave.getHeight() / oldH;
		for (int i = 0; i < COUNT * 2; i += 2) {
			mVerts[i + 0] *= scaleX;
			mVerts[i + 1] *= scaleY;
		}

		// With save set, draw ignores the canvas passed in and renders the mesh into bitmapSave at
		// full resolution.
		draw(new Canvas(), true);
	}

	public void disposeBitmaps() {
		if (bitmap != null) {
			if (!bitmap.isRecycled())
				bitmap.recycle();
		}
		if (bitmapSave != null) {
			if (!bitmapSave.isRecycled())
				bitmapSave.recycle();
		}
	}

	/**
	 * Draws the mesh in one of two ways: into bitmapSave in bitmap pixels when save is true, or
	 * onto the view canvas scaled to fit when it is false.
	 */
	public void draw(Canvas canvas, boolean save) {
		if (bitmap == null || bitmap.isRecycled() || paint == null)
			return;

		if (save) {
			new Canvas(bitmapSave).drawBitmapMesh(bitmap, WIDTH, WIDTH, mVerts,
					0, null, 0, null);
		} else {
			int viewWidth = getWidth();
			int viewHeight = getHeight();

			int bmw = bitmap.getWidth();
			int bmh = bitmap.getHeight();

			// Scale is the smaller of the width and height ratios so the image fits; mdx and
			// mdy centre it and are reused by onTouchEvent.
			sc = Math.min((float) viewWidth / bmw, (float) viewHeight / bmh);
			// Example: for a 1080x1920 view and a 540x720 bitmap, sc is min(2, 2.67) = 2, mdx is 0
			// and mdy is (1920 - 1440) / 2 = 240.
			mdx = (viewWidth - bmw * sc) / 2f;
			mdy = (viewHeight - bmh * sc) / 2f;

			Log.d("skia", "mdx = " + mdx + "mdy = " + mdy);

			Matrix m = new Matrix();
			m.postScale(sc, sc);
			m.postTranslate(mdx, mdy);
			canvas.concat(m);
			canvas.drawBitmapMesh(bitmap, WIDTH, WIDTH, mVerts, 0, null, 0,
					null);
			// The canvas already carries m, so each margin rectangle, given in view pixels, is
			// mapped back through the inverse. That way the black bars land exactly on the view
			// margins and hide any mesh pushed outside the image.
			Matrix invM = new Matrix(m);
			invM.invert(invM);

			rectBlack.set(0, 0, mdx, viewHeight);
			invM.mapRect(rectBlack);
			canvas.drawRect(rectBlack, blackPaint);
			rectBlack.set(viewWidth - mdx, 0, viewWidth, viewHeight);
			invM.mapRect(rectBlack);
			canvas.drawRect(rectBlack, blackPaint);
			rectBlack.set(0, 0, viewWidth, mdy);
			invM.mapRect(rectBlack);
			canvas.drawRect(rectBlack, blackPaint);
			rectBlack.set(0, viewHeight - mdy, viewWidth, viewHeight);
			invM.mapRect(rectBlack);
			canvas.drawRect(rectBlack, blackPaint);

			if (showGrid) {
				// Rows hold WIDTH + 1 vertices (SUM floats); skipping every (WIDTH + 1)th index
				// avoids joining the end of one row to the start of the next.
				for (int i = 0, j = 1; i < mVerts.length - 2; i += 2, j++) {
					// horizontal
					if (j % (WIDTH + 1) != 0) {
						canvas.drawLine(mVerts[i], mVerts[i + 1],
								mVerts[i + 0 + 2], mVerts[i + 1 + 2],
								pointPaint);
					}
				}
				// Joins each vertex to the one directly below it, SUM floats further on. The bound
				// stops before the last row, which has nothing below it.
				for (int i = 0, j = 1; i < mVerts.length - (SUM + 1); i += 2, j++) {
					// vertical
					if (j % (WIDTH + 1) != 0) {
						canvas.drawLine(mVerts[i], mVerts[i + 1],
								mVerts[i + 0 + SUM],
								mVerts[i + 1 + SUM], pointPaint);
					}
				}
				canvas.drawPoints(mVerts, pointPaint);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		draw(canvas, false);
		// The canvas still holds the fit matrix from draw, so the circle, whose centre and radius
		// are in bitmap pixels, appears under the finger. Calling invalidate keeps frames coming
		// while the circle is shown.
		if (touchCircle) {
			canvas.drawCircle(circleX, circleY, circleRadius, circlePaint);
			invalidate();
		}
	}

	/**
	 * Animates the touch circle growing from 0 to half a mesh-cell count in radius over 500 ms.
	 * touchCircle stays true while the animation runs and turns false when it ends or is
	 * cancelled.
	 */
	public void circlemovePush(float x, float y, Paint circlePaint) {
		int maxRadius = (OptionActivity.width / 6) / 2;
		ValueAnimator mAnimator = ValueAnimator.ofInt(0, maxRadius);
		mAnimator.setDuration(500);
		mAnimator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				circleRadius = (Integer) animation.getAnimatedValue();
				touchCircle = true;
				invalidate();
			}
		});

		mAnimator.addListener(new AnimatorListener() {

			@Override
			public void onAnimationStart(Animator arg0) {
				touchCircle = true;
				invalidate();
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
				touchCircle = false;
				invalidate();
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				touchCircle = false;
				invalidate();

			}

			@Override
			public void onAnimationCancel(Animator arg0) {
				touchCircle = false;
				invalidate();
			}
		});

		mAnimator.start();

	}

	/**
	 * Mirrors circlemovePush, but the circle shrinks from the maximum radius to 0.
	 */
	public void circlemovePull(float x, float y, Paint circlePaint) {
		int maxRadius = (OptionActivity.width / 6) / 2;
		ValueAnimator mAnimator = ValueAnimator.ofInt(maxRadius, 0);
		mAnimator.setDuration(500);

		mAnimator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				circleRadius = (Integer) animation.getAnimatedValue();
				touchCircle = true;
				invalidate();
			}
		});

		mAnimator.addListener(new AnimatorListener() {

			@Override
			public void onAnimationStart(Animator arg0) {
				touchCircle = true;
				invalidate();
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
				touchCircle = false;
				invalidate();
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				touchCircle = false;
				invalidate();

			}

			@Override
			public void onAnimationCancel(Animator arg0) {
				touchCircle = false;
				invalidate();
			}
		});

		mAnimator.start();

	}

	float radious_Is = 0;

	/**
	 * Moves every inner vertex a little toward (x, y). pull falls linearly from 1 at the touch
	 * point to 0 at WIDTH / 2 bitmap pixels, then is scaled by 0.05. With WIDTH 180, a vertex 45
	 * px away gets 0.5 * 0.05 = 0.025 and moves 2.5% of the way toward the finger on each event.
	 */
	private void warpPull(float x, float y) {
		if (dst != null) {
			float[] src = dst;
			// Starts at the second row and stops before the last one. The continue below skips the
			// first and last vertex of each row, so the border of the mesh never moves and the
			// image edges stay fixed.
			for (int i = SUM; i < SUM * WIDTH; i += 2) {
				if (i % SUM == 0 || i % SUM == WIDTH + HEIGHT)
					continue;

				float ox = src[i + 0];
				float oy = src[i + 1];
				float dx = x - ox;
				float dy = y - oy;
				double d = Math.sqrt(dx * dx + dy * dy);
				float pull = (float) (1 - (d / (WIDTH / 2)));
				if (pull < 0) {
					pull = 0;
				}
				pull *= 0.05f;
				if (pull >= 1) {
					dst[i + 0] = x;
					dst[i + 1] = y;
				} else {
					dst[i + 0] = ox + (dx * pull);
					dst[i + 1] = oy + (dy * pull);
				}
				radious_Is = dx * pull;
			}
		}
	}

	/**
	 * Uses the same falloff as warpPull, but subtracts the offset, so vertices move away from (x,
	 * y).
	 */
	private void warpPush(float x, float y) {
		if (dst != null) {
			float[] src = dst;
			for (int i = SUM; i < SUM * WIDTH; i += 2) {
				if (i % SUM == 0 || i % SUM == WIDTH + HEIGHT)
					continue;

				float ox = src[i + 0];
				float oy = src[i + 1];
				float dx = x - ox;
				float dy = y - oy;
				double d = Math.sqrt(dx * dx + dy * dy);
				float pull = (float) (1 - (d / (WIDTH / 2)));
				if (pull < 0) {
					pull = 0;
				}
				pull *= 0.05f;
				radious_Is = dx * pull;
				dst[i + 0] = ox - (dx * pull);
				dst[i + 1] = oy - (dy * pull);

			}
		}
	}

	/**
	 * Moves each inner vertex back toward its place in mOrig by pull of its current displacement,
	 * with no 0.05 damping. A vertex under the finger is fully restored, and one halfway to the
	 * radius loses half its displacement.
	 */
	private void warpEraser(float x, float y) {
		if (dst != null) {
			float[] src = dst;
			for (int i = SUM; i < SUM * WIDTH; i += 2) {
				if (i % SUM == 0 || i % SUM == WIDTH + HEIGHT)
					continue;

				float ox = src[i + 0];
				float oy = src[i + 1];
				float dx = x - ox;
				float dy = y - oy;
				float oDx = mOrig[i + 0] - ox;
				float oDy = mOrig[i + 1] - oy;
				double d = Math.sqrt(dx * dx + dy * dy);
				float pull = (float) (1 - (d / (WIDTH / 2)));
				if (pull < 0) {
					pull = 0;
				}
				dst[i + 0] = ox + (oDx * pull);
				dst[i + 1] = oy + (oDy * pull);

			}
		}
	}

	/**
	 * The consecutive differences sum to the newest point minus the oldest, and dividing by the
	 * point count gives the average step. Ten samples from x = 100 to x = 190 give 90 / 10 = 9. A
	 * vertex under the finger then moves 9 * 0.5 = 4.5 px. Nothing moves until at least two
	 * samples exist.
	 */
	private void warpMove(float x, float y) {
		if (dst != null) {
			points.add(new PointF(x, y));
			if (points.size() > 10)
				points.remove(0);
			if (points.size() >= 2) {
				float avgX = 0;
				float avgY = 0;

				float lastX = points.get(0).x;
				float lastY = points.get(0).y;
				for (int i = 1; i < points.size(); i++) {
					float currX = points.get(i).x;
					float currY = points.get(i).y;
					avgX += (currX - lastX);
					avgY += (currY - lastY);
					lastX = currX;
					lastY = currY;
				}

				avgX /= points.size();
				avgY /= points.size();

				float[] src = dst;
				for (int i = SUM; i < SUM * WIDTH; i += 2) {
					if (i % SUM == 0 || i % SUM == WIDTH + HEIGHT)
						continue;

					float ox = src[i + 0];
					float oy = src[i + 1];
					float dx = x - ox;
					float dy = y - oy;
					double d = Math.sqrt(dx * dx + dy * dy);
					float pull = (float) (1 - (d / (WIDTH / 2)));
					if (pull < 0) {
						pull = 0;
					}
					pull *= 0.5f;
					dst[i + 0] = ox + (avgX * pull);
					dst[i + 1] = oy + (avgY * pull);
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Clears the samples so that a new stroke does not carry over motion from the previous
			// one.
			points.clear();
		}
		// Undoes the fit transform from draw: (x - mdx) / sc. With mdy 240 and sc 2, a touch at
		// (540, 1200) becomes (270, 480). Before the first draw, sc is 1 and the offsets are 0.
		float[] pt = { (-mdx / sc) + event.getX() / sc,
				(-mdy / sc) + event.getY() / sc };
		mInverse.mapPoints(pt);
		mLastWarpX = (int) pt[0];
		mLastWarpY = (int) pt[1];
		circleX = pt[0];
		circleY = pt[1];
		if (mode == MODE_WARP_PUSH) {
			circlemovePush(circleX, circleY, circlePaint);
			warpPush(pt[0], pt[1]);
		}

		if (mode == MODE_WARP_PULL) {

			circlemovePull(circleX, circleY, circlePaint);
			warpPull(pt[0], pt[1]);
		}

		if (mode == MODE_WARP_MOVE) {
			warpMove(pt[0], pt[1]);
			touchCircle = false;

		}
		if (mode == MODE_WARP_ERASER) {
			warpEraser(pt[0], pt[1]);
			touchCircle = false;
		}
		invalidate();
		return true;
	}
}
