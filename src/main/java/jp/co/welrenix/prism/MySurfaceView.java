package jp.co.welrenix.prism;

import android.content.Context;
import android.opengl.GLSurfaceView;

class MySurfaceView extends GLSurfaceView
{
	MyRenderer renderer;

	MySurfaceView(Context context)
	{
		super(context);
		renderer=new MyRenderer(context);
		// setRenderMode needs a renderer, so it is set here, before PrismActivity asks for one.
		setRenderer(renderer);
	}
}
