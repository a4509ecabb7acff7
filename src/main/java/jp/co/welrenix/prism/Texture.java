/*
 * Turns a bitmap, or a string rendered in white at a given text size, into an OpenGL texture. The
 * source is drawn into the top-left of a transparent ARGB bitmap whose sides are rounded up to
 * powers of two, then uploaded with nearest-neighbour filtering. Callers get the original size
 * from getWidth/getHeight, while _w2/_h2 hold the padded size, so the image spans _w/_w2 by _h/_h2
 * of the texture.
 */
package jp.co.welrenix.prism;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

class Texture{
	/**
	 * _name is the GL texture id; _w,_h are the source size and _w2,_h2 the padded power-of-two
	 * size.
	 */
	int _name,_w,_h,_w2,_h2;

	void createTexture(GL10 gl,Bitmap bitmap)
	{
		int[] tex=new int[1];

		_w=bitmap.getWidth();
		_h=bitmap.getHeight();

		// Doubles from 1 until reaching the size: width 100 gives 128, width 64 stays 64.
		for(_w2=1;_w2<_w;_w2*=2){};
		for(_h2=1;_h2<_h;_h2*=2){};

		//幅と高さを2のべきで作成
		Bitmap powbitmap=Bitmap.createBitmap(_w2,_h2,Bitmap.Config.ARGB_8888);

		//テクスチャーを作成
		Canvas canvas = new Canvas(powbitmap);
		BitmapDrawable drawable = new BitmapDrawable(bitmap);
		// Drawn at original size, leaving the padded right and bottom strips transparent.
		drawable.setBounds(0, 0, _w, _h);
		drawable.draw(canvas);

		//OpenGL tex
		gl.glGenTextures(1,tex,0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D,tex[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_NEAREST);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D,0,powbitmap,0);

		_name=tex[0];
	}

	Texture(GL10 gl,Bitmap bitmap)
	{
		createTexture(gl,bitmap);
	}

	Texture(GL10 gl,String str,int size)
	{
		//文字のサイズをpaintから設定
		Paint paint=new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(size);
		//文字の色
		paint.setColor(Color.WHITE);

		// 幅と高さを求める
		int width=Math.max(1,(int)paint.measureText(str));
		int height=(int)(paint.descent()-paint.ascent());

		//幅と高さでビットマップを作成
		Bitmap bitmap = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);

		//文字をレンダリングして作成
		Canvas canvas = new Canvas(bitmap);
		// Baseline at -ascent puts the top of the tallest glyphs at y = 0, and descent fills the
		// rest of the height.
		canvas.drawText(str,0,(int)(-paint.ascent()),paint);

		createTexture(gl,bitmap);
	}

	int getWidth(){return _w;}
	int getHeight(){return _h;}
}
