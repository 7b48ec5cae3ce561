/*
 * Lets the user bulge or pinch a bitmap by pressing on it: the picture is drawn through a grid
 * mesh whose vertices are nudged around each touch. The constructor takes the source bitmap from
 * OptionActivity.bitmap and sizes the grid; setImageBitmap allocates the output bitmap and mesh,
 * and onDraw renders the deformed source into it. A press warps the mesh around the touch point,
 * and a release snapshots the layout given to setlayout as the new source and rebuilds a flat
 * mesh, so each warp is baked in before the next. setImageBitmap must run before the first draw,
 * and setlayout before the first release.
 */
package com.bralato.bestbodyshape.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class CanvasView extends ImageView{
	private Bitmap mBitmap;
	/**
	 * Grid columns and rows; the constructor stretches the longer side of the bitmap beyond 130 so
	 * cells stay near square.
	 */
	int WIDTH = 130;
	int HEIGHT = 130;
	/**
	 * Vertex count, (WIDTH + 1) * (HEIGHT + 1); each vertex takes two floats in mVerts and mOrig.
	 */
	int COUNT;
	/**
	 * Scratch positions filled by warp: the a points are the four corners of the touched cell, the
	 * b points the 12 vertices of the ring one cell out, and the c points the 20 vertices of the
	 * ring two cells out.
	 */
	float x,y,preX,preY,h,w,diff,xa1,xa2,xa3,xa4,xb1,xb2,xb3,xb4,xb5,xb6,xb7,xb8,xb9,xb10,xb11,xb12,
			xc1,xc2,xc3,xc4,xc5,xc6,xc7,xc8,xc9,xc10,xc11,xc12,xc13,xc14,xc15,xc16,xc17,xc18,xc19,xc20;
	float ya1,ya2,ya3,ya4,yb1,yb2,yb3,yb4,yb5,yb6,yb7,yb8,yb9,yb10,yb11,yb12,
			yc1,yc2,yc3,yc4,yc5,yc6,yc7,yc8,yc9,yc10,yc11,yc12,yc13,yc14,yc15,yc16,yc17,yc18,yc19,yc20;
	/**
	 * Displaced targets for the matching a, b and c points, written back into mVerts by
	 * checkValue.
	 */
	float dxa1,dxa2,dxa3,dxa4,dxb1,dxb2,dxb3,dxb4,dxb5,dxb6,dxb7,dxb8,dxb9,dxb10,dxb11,dxb12,
			dxc1,dxc2,dxc3,dxc4,dxc5,dxc6,dxc7,dxc8,dxc9,dxc10,dxc11,dxc12,dxc13,dxc14,dxc15,dxc16,dxc17,dxc18,dxc19,dxc20;
	float dya1,dya2,dya3,dya4,dyb1,dyb2,dyb3,dyb4,dyb5,dyb6,dyb7,dyb8,dyb9,dyb10,dyb11,dyb12,
			dyc1,dyc2,dyc3,dyc4,dyc5,dyc6,dyc7,dyc8,dyc9,dyc10,dyc11,dyc12,dyc13,dyc14,dyc15,dyc16,dyc17,dyc18,dyc19,dyc20;
	boolean flag;
	private Paint mPaint;
	private Paint rPaint;
	private Paint bPaint;
	/**
	 * Current vertex positions as x, y pairs in row-major order, read by drawBitmapMesh.
	 */
	float[] mVerts;
	/**
	 * COUNT is still zero when this initializer runs, so this is an empty array until createMesh
	 * replaces it.
	 */
	private float[] mOrig = new float[COUNT * 2];
	private Bitmap orgBit;
	Bitmap Bitmap2;
	Canvas mCanvas;
	Context context;
	boolean control_outzoom = true;
	/**
	 * Pixel distance the touched cell's corners move on each warp.
	 */
	int distnc = 3;
	RelativeLayout lay_reltv;
	/**
	 * Stores a point at pair slot index, so the array needs at least 2 * (index + 1) floats.
	 */
	private static void setXY(float[] array, int index, float x, float y) {
		array[(index * 2) + 0] = x;
		array[(index * 2) + 1] = y;
	}

	/**
	 * Lays vertices evenly over the source bitmap's constructor-time size, row by row; for a 200 x
	 * 100 image with WIDTH 195, neighbouring columns sit 200 / 195 ≈ 1.03 px apart. Both arrays
	 * are replaced, which discards every earlier warp.
	 */
	private void createMesh() {
		int index = 0;
		mVerts = new float[COUNT * 2];
		mOrig = new float[COUNT * 2];
		Log.e("hhhhhhh",WIDTH+" ,"+HEIGHT);
		for (int y = 0; y <= HEIGHT; y++) {
			float fy = h * y / HEIGHT;
			for (int x = 0; x <= WIDTH; x++) {
				float fx = w * x / WIDTH;
				setXY(mVerts, index, fx, fy);
				setXY(mOrig, index, fx, fy);
				index += 1;
			}
		}
	}

	public CanvasView(Context c,AttributeSet attrs) {
		super( c,attrs );
		context = c;
		mPaint = new Paint();
		mPaint.setAntiAlias( true );
		mPaint.setColor( Color.GREEN );
		mPaint.setStyle( Paint.Style.STROKE );
		mPaint.setStrokeJoin( Paint.Join.ROUND );
		mPaint.setStrokeWidth( 4f );
		rPaint = new Paint();
		rPaint.setAntiAlias( true );
		rPaint.setColor( Color.RED );
		rPaint.setStyle( Paint.Style.STROKE );
		rPaint.setStrokeJoin( Paint.Join.ROUND );
		rPaint.setStrokeWidth( 4f );
		bPaint = new Paint();
		bPaint.setAntiAlias( true );
		bPaint.setColor( Color.BLUE );
		bPaint.setStyle( Paint.Style.STROKE );
		bPaint.setStrokeJoin( Paint.Join.ROUND );
		bPaint.setStrokeWidth( 4f );
		mBitmap = OptionActivity.bitmap;
		w = mBitmap.getWidth();
		h = mBitmap.getHeight();
		// Example: a 200 x 100 bitmap gives diff 100 and p = 130 * 100 / 200 = 65, so WIDTH
		// becomes 195, HEIGHT stays 130 and COUNT is 196 * 131 = 25676.
		if (w > h) {
			diff = (w - h);
			float p = (WIDTH * diff / w);
			WIDTH = WIDTH + (Math.round(p));
			HEIGHT = 130;
		} else if (h > w) {
			diff = (h - w);
			float p = (HEIGHT * diff / h);
			HEIGHT = HEIGHT + (Math.round(p));
			WIDTH = 130;
		} else {
			WIDTH = 130;
			HEIGHT = 130;
		}
		COUNT = (WIDTH + 1) * (HEIGHT + 1);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		if (bm != null) {
			orgBit = bm.copy(Bitmap.Config.ARGB_8888, true);
			// Output bitmap sized to the current source, which onDraw paints through mCanvas; the
			// bm argument itself only feeds orgBit.
			Bitmap2 = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(Bitmap2);
			// createMesh uses w and h captured in the constructor, not the size of the new source.
			createMesh();
			super.setImageBitmap(Bitmap2);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw( canvas );
		// A mesh of WIDTH by HEIGHT cells needs (WIDTH + 1) * (HEIGHT + 1) * 2 floats, the size
		// createMesh gives mVerts. This paints into Bitmap2 after super.onDraw has already drawn
		// that bitmap to the screen.
		mCanvas.drawBitmapMesh(mBitmap, WIDTH, HEIGHT, mVerts, 0, null, 0, null);
	}

	/**
	 * Starts far outside any touch position so the first press always warps.
	 */
	private int mLastWarpX = -9999; // X of the last warped touch point
	private int mLastWarpY; // Y of the last warped touch point
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float[] pt = {event.getX(), event.getY()};		
			x = (int) pt[0];
			y = (int) pt[1];
		
		Log.e("xxxxxxx",x+" ,"+y);
		// Only press and release are handled; moving while held changes nothing.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN :
				// Skips a press at the same integer point as the last warped one, so repeated taps
				// there do not stack.
				if (mLastWarpX != x || mLastWarpY != y) {
					flag = true;
					mLastWarpX = (int) x;
					mLastWarpY = (int) y;
					warp( pt[0], pt[1]);
					invalidate();
				}
				break;

			case MotionEvent.ACTION_UP :
				preX = (int) pt[0];
				preY = (int) pt[1];
				lay_reltv.setDrawingCacheEnabled(true);
				// The layout's rendered content, warp included, becomes the source for the next
				// draw.
				mBitmap = Bitmap.createBitmap(lay_reltv.getDrawingCache()); 
				lay_reltv.setDrawingCacheEnabled(false);
				
				// Rebuilds Bitmap2 at the snapshot's size and resets the mesh flat, so the next
				// press warps the baked-in result.
				setImageBitmap(Bitmap2);
				invalidate();
				break;
		}
		// Returning true keeps the view receiving the rest of the gesture, including the release.
		return true;
	}

	/**
	 * Moves the touched cell's four corners and two rings of neighbours around it. The inner ring
	 * shifts 3 px along its edges and the corners 1 px; the outer ring corners stay fixed. The
	 * direction flips with control_outzoom.
	 */
	private void warp(float cx, float cy) {
		// Cell size in pixels; touch coordinates are used directly as bitmap pixels. Example: w
		// 200 and WIDTH 195 give k0 ≈ 1.026, so cx 100 falls in column 97 and index points at
		// vertex 97 of that row.
		float k0 = w / WIDTH;
		float k1 = h / HEIGHT;
		int cxd = (int) (cx / k0);
		int cyd = (int) (cy / k1);
		int index = cyd * (WIDTH + 1) * 2 + cxd * 2;
		int index1 = index + 1;
		// Only this corner is read from the mesh; every other point is derived from it in steps of
		// k0 and k1.
		xa1 = mVerts[index];
		ya1 = mVerts[index1];
		xa4 = xa1 + k0;
		ya4 = ya1 + k1;
		xa2 = xa4;
		ya2 = ya1;
		xa3 = xa1;
		ya3 = ya4;
		
		xb1 = xa1 - k0;yb1 = ya1 - k1;
		xb2 = xb1 + k0;yb2 = yb1;
		xb3 = xb2 + k0;yb3 = yb1;
		xb4 = xb3 + k0;yb4 = yb1;
		
		xb5 = xa1 - k0;yb5 = ya1;
		xb6 = xa2 + k0;yb6 = ya1;
		
		xb7 = xa3 - k0;yb7 = ya3;
		xb8 = xa4 + k0;yb8 = ya3;
		
		xb9 = xa3 - k0;yb9 = ya3 + k1;
		xb10 = xa3;yb10 = yb9;
		xb11 = xa4;yb11 = yb9;
		xb12 = xa4 + k0;yb12 = ya4 + k1;
		
		xc1 = xb1 - k0;yc1 = yb1 - k1;
		xc2 = xc1 + k0;yc2 = yc1;
		xc3 = xc2 + k0;yc3 = yc1;
		xc4 = xc3 + k0;yc4 = yc1;
		xc5 = xc4 + k0;yc5 = yc1;
		xc6 = xc5 + k0;yc6 = yc1;
		
		xc7 = xb1 - k0; yc7 = yb1;
		xc8 = xb4 + k0 ;yc8 = yb1;
		xc9 = xb5 - k0 ;yc9 = yb5;xc10= xb6 + k0;yc10 = yb6;
		xc11 = xb7 - k0 ;yc11 = yb7;xc12 = xb8 + k0;yc12= yb8;
		xc13 = xb9 - k0 ;yc13 = yb9;xc14= xb12 + k0;yc14= yb12;
		xc15 = xb9 - k0;yc15 = yb9 + k1;
		xc16 = xb9;yc16 = yb9 + k1;
		xc17 = xb10;yc17 = yb10 + k1;
		xc18 = xb11;yc18 = yb11 + k1;
		xc19 = xb12;yc19 = yb12 + k1;
		xc20 = xb12 + k0;yc20 = yb12 + k1;
		
		// Each corner moves distnc px on both axes, away from the touch point when control_outzoom
		// is true and toward it otherwise.
		dxa1 = getPointX(cx,xa1,distnc);dya1 = getPointY(cy,ya1,distnc); // left top
		dxa4 = getPointX(cx,xa4,distnc);dya4 = getPointY(cy,ya4,distnc); // right bottom
		dxa2 = getPointX(cx,xa2,distnc);dya2 = getPointY(cy,ya2,distnc); // right top
		dxa3 = getPointX(cx,xa3,distnc);dya3 = getPointY(cy,ya3,distnc); // left bottom
		
		dxc1 = xc1;dyc1 = yc1;
		dxc6 = xc6;dyc6 = yc6;
		dxc15 = xc15;dyc15 = yc15;
		dxc20 = xc20;dyc20 = yc20;
		// In the false branch the b ring corners move 3 px rather than 1.
		if(control_outzoom){
			dxb2 = xb2;dyb2 = yb2 - 3;
			dxb3 = xb3;dyb3 = yb3 - 3;
			
			dxb5 = xb5 - 3;dyb5 = yb5;
			dxb6 = xb6 + 3;dyb6 = yb6;
			
			dxb7 = xb7 - 3;dyb7 = yb7;
			dxb8 = xb8 + 3;dyb8 = yb8;
			
			dxb10 = xb10;dyb10 = yb10 + 3;
			dxb11 = xb11;dyb11 = yb11 + 3;
			 
			dxb1 = xb1 - 1;dyb1 = yb1 - 1;
			dxb4 = xb4 + 1;dyb4 = yb4 - 1;
			dxb9 = xb9 - 1;dyb9 = yb9 + 1;
			dxb12 = xb12 + 1;dyb12 = yb12 + 1;
			
			dxc3 = xc3;dyc3 = yc3 - 3;
			dxc4 = xc4;dyc4 = yc4 - 3;
			dxc9 = xc9 - 3;dyc9= yc9;
			dxc10 = xc10 + 3;dyc10 = yc10;
			dxc11 = xc11 - 3;dyc11 = yc11;
			dxc12 = xc12 + 3;dyc12 = yc12;
			dxc17 = xc17;dyc17 = yc17 + 3;
			dxc18 = xc18;dyc18 = yc18 + 3;
			
			dxc2 = xc2 - 1;dyc2= yc2 - 1;
			dxc5 = xc5 + 1;dyc5= yc5 - 1;
			dxc7 = xc7 - 1;dyc7= yc7 - 1;
			dxc8 = xc8 + 1;dyc8= yc8 - 1;
			
			dxc13 = xc13 - 1;dyc13 = yc13 + 1;
			dxc14 = xc14 + 1;dyc14 = yc14 + 1;
			dxc16 = xc16 - 1;dyc16 = yc16 + 1;
			dxc19 = xc19 + 1;dyc19 = yc19 + 1;
		}else{
			dxb2 = xb2;dyb2 = yb2 + 3;
			dxb3 = xb3;dyb3 = yb3 + 3;
			
			dxb5 = xb5 + 3;dyb5 = yb5;
			dxb6 = xb6 - 3;dyb6 = yb6;
			
			dxb7 = xb7 + 3;dyb7 = yb7;
			dxb8 = xb8 - 3;dyb8 = yb8;
			
			dxb10 = xb10;dyb10 = yb10 - 3;
			dxb11 = xb11;dyb11 = yb11 - 3;
			 
			dxb1 = xb1 + 3;dyb1 = yb1 + 3;
			dxb4 = xb4 - 3;dyb4 = yb4 + 3;
			dxb9 = xb9 + 3;dyb9 = yb9 - 3;
			dxb12 = xb12 - 3;dyb12 = yb12 - 3;
			
			dxc3 = xc3;dyc3 = yc3 + 3;
			dxc4 = xc4;dyc4= yc4 + 3;
			dxc9 = xc9 + 3;dyc9= yc9;
			dxc10 = xc10 - 3;dyc10 = yc10;
			dxc11 = xc11 + 3;dyc11 = yc11;
			dxc12 = xc12 - 3;dyc12 = yc12;
			dxc17 = xc17;dyc17 = yc17 - 3;
			dxc18 = xc18;dyc18 = yc18 - 3;
			
			
			dxc2 = xc2 + 1;dyc2 = yc2 + 1;
			dxc5 = xc5 - 1;dyc5 = yc5 + 1;
			dxc7 = xc7 + 1;dyc7 = yc7 + 1;
			dxc8 = xc8 - 1;dyc8 = yc8 + 1;
			
			dxc13= xc13 +1;dyc13= yc13 - 1;
			dxc14= xc14 -1;dyc14= yc14 - 1;
			dxc16= xc16 +1;dyc16= yc16 - 1;
			dxc19= xc19 -1;dyc19= yc19 - 1;
		}
		// Points left of or above the bitmap are dropped by checkValue, so a touch near an edge
		// warps only the part of the rings inside the image.
		checkValue(xa1,ya1,dxa1,dya1);
		checkValue(xa2,ya2,dxa2,dya2);
		checkValue(xa3,ya3,dxa3,dya3);
		checkValue(xa4,ya4,dxa4,dya4);
		
		checkValue(xb1,yb1,dxb1,dyb1);
		checkValue(xb2,yb2,dxb2,dyb2);
		checkValue(xb3,yb3,dxb3,dyb3);
		checkValue(xb4,yb4,dxb4,dyb4);
		checkValue(xb5,yb5,dxb5,dyb5);
		checkValue(xb6,yb6,dxb6,dyb6);
		checkValue(xb7,yb7,dxb7,dyb7);
		checkValue(xb8,yb8,dxb8,dyb8);
		checkValue(xb9,yb9,dxb9,dyb9);
		checkValue(xb10,yb10,dxb10,dyb10);
		checkValue(xb11,yb11,dxb11,dyb11);
		checkValue(xb12,yb12,dxb12,dyb12);
		
		checkValue(xc1,yc1,dxc1,dyc1);
		checkValue(xc2,yc2,dxc2,dyc2);
		checkValue(xc3,yc3,dxc3,dyc3);
		checkValue(xc4,yc4,dxc4,dyc4);
		checkValue(xc5,yc5,dxc5,dyc5);
		checkValue(xc6,yc6,dxc6,dyc6);
		
		checkValue(xc7,yc7,dxc7,dyc7);
		checkValue(xc8,yc8,dxc8,dyc8);
		checkValue(xc9,yc9,dxc9,dyc9);
		checkValue(xc10,yc10,dxc10,dyc10);
		checkValue(xc11,yc11,dxc11,dyc11);
		checkValue(xc12,yc12,dxc12,dyc12);
		checkValue(xc13,yc13,dxc13,dyc13);
		checkValue(xc14,yc14,dxc14,dyc14);
		
		checkValue(xc15,yc15,dxc15,dyc15);
		checkValue(xc16,yc16,dxc16,dyc16);
		checkValue(xc17,yc17,dxc17,dyc17);
		checkValue(xc18,yc18,dxc18,dyc18);
		checkValue(xc19,yc19,dxc19,dyc19);
		checkValue(xc20,yc20,dxc20,dyc20);
	}

	/**
	 * Writes a displaced point into the vertex whose flat position is ox, oy; positions at or
	 * beyond the right or bottom edge w, h are skipped, so the last column and row never move.
	 */
	private void checkValue(float ox, float oy, float dx, float dy) {
		float k0 = w / WIDTH;
		float k1 = h / HEIGHT;
		// Rounded, since a vertex position divided by the cell size can fall just short of its
		// column or row.
		int cxd = Math.round(ox / k0);
		int cyd = Math.round(oy / k1);
		try{
			int index = cyd * (WIDTH + 1) * 2 + cxd * 2;
			int index1 = index + 1;
			if (ox >= 0 && oy >= 0 && ox < w && oy < h) {
				mVerts[index] = dx;
				mVerts[index1] = dy;
			}
		}catch(ArrayIndexOutOfBoundsException e){}
	}

	/**
	 * Pushes the point val pixels away from cx when control_outzoom is true and toward it
	 * otherwise; points level with cx count as being on the far side.
	 */
	private float getPointX(float cx, float xa, int val) {
		float Xx ;
		if(control_outzoom){
			if (xa < cx) {
				Xx = xa - val;
			} else {
				Xx = xa + val;
			}	
		}else {
			if (xa < cx) {
				Xx = xa + val;
			} else {
				Xx  = xa - val;
			}	
		}
		return Xx;
	}

	/**
	 * Vertical counterpart of getPointX, with points level with cy treated as below it.
	 */
	private float getPointY(float cy, float ba, int val) {
		float Xy;
		if(control_outzoom){
			if (ba < cy) {
				Xy = ba - val;
			} else {
				Xy = ba + val;
			}	
		} else {
			if (ba < cy) {
				Xy = ba + val;
			} else {
				Xy = ba - val;
			}	
		}
		return Xy;
	}
	
	/**
	 * Chooses the direction for later warps; the current mesh is left as it is.
	 */
	public void setZoomBoolean(boolean b){
		control_outzoom = b;
	}
	
	/**
	 * This layout's drawing cache becomes the new source on each release.
	 */
	public void setlayout(RelativeLayout lay_reltv){
		this.lay_reltv = lay_reltv;
	}
}
