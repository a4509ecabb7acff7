package jp.co.welrenix.prism;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class MyRenderer implements GLSurfaceView.Renderer
{
	final static int[] snd_list={
		R.raw.snd000,R.raw.snd001,R.raw.snd002,R.raw.snd003,R.raw.snd004,R.raw.snd005,
		R.raw.snd006,R.raw.snd007,R.raw.snd008,R.raw.snd009,R.raw.snd010,R.raw.snd011,
		R.raw.snd012,R.raw.snd013,R.raw.snd014,R.raw.snd015,R.raw.snd016,R.raw.snd017,
		R.raw.snd018,R.raw.snd019,R.raw.snd020,R.raw.snd021,R.raw.snd022,R.raw.snd023};
	// One flag word per snd_list entry: 1 is the background music, played by a MediaPlayer; 2 is
	// an effect, loaded into the SoundPool by PrismActivity.
	final static int[] snd_ele={
		1,2,2,2,2,2,
		2,2,2,2,2,2,
		2,2,2,2,2,2,
		2,2,2,2,2,2};

	Context context;
	SoundPool sp;
	int[] snd=new int[snd_list.length];
	MediaPlayer bgm;

	Trophy trophy=new Trophy();
	boolean save_flag=false;
	int ondraw_cnt=0;

	Texture tex_img,tex_name;
	int width,height;
	FloatBuffer vertex=floatBuffer(),coord=floatBuffer();

	MyRenderer(Context context)
	{
		this.context=context;
		load("q.dat");
	}

	void initSound()
	{
		for(int i=0;i<snd_list.length;i++)
		{
			if((snd_ele[i]&1)!=0)bgm=MediaPlayer.create(context,snd_list[i]);
		}
		bgm.setLooping(true);
	}
	void soundResume()
	{
		bgm.start();
	}
	void soundPause()
	{
		if(bgm.isPlaying())bgm.pause();
	}
	void soundRelease()
	{
		// onPause calls this even when a locked resume built no pool.
		if(sp!=null)
		{
			sp.release();
			sp=null;
		}
	}

	void save(String name)
	{
		try
		{
			DataOutputStream out=new DataOutputStream(context.openFileOutput(name,Context.MODE_PRIVATE));
			out.writeBoolean(save_flag);
			for(int i=0;i<trophy.get_flag.length;i++)out.writeBoolean(trophy.get_flag[i]);
			out.close();
		}
		catch(IOException e)
		{
		}
	}
	void load(String name)
	{
		try
		{
			DataInputStream in=new DataInputStream(context.openFileInput(name));
			save_flag=in.readBoolean();
			for(int i=0;i<trophy.get_flag.length;i++)trophy.get_flag[i]=in.readBoolean();
			in.close();
		}
		catch(IOException e)
		{
			// No file yet (FileNotFoundException) leaves the defaults.
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl,EGLConfig config)
	{
		gl.glEnable(GL10.GL_TEXTURE_2D);
		// Blending lets the transparent padding around the text show the image beneath.
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA,GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		tex_img=new Texture(gl,BitmapFactory.decodeResource(context.getResources(),R.drawable.img000));
		tex_name=new Texture(gl,context.getString(R.string.app_name),32);
	}
	@Override
	public void onSurfaceChanged(GL10 gl,int w,int h)
	{
		width=w;
		height=h;
		gl.glViewport(0,0,w,h);
		// One unit per pixel, the origin at the top-left like the view's.
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(0,w,h,0,-1,1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}
	@Override
	public void onDrawFrame(GL10 gl)
	{
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		draw(gl,tex_img,0,0,width,height);
		draw(gl,tex_name,(width-tex_name.getWidth())/2,(height-tex_name.getHeight())/2,tex_name.getWidth(),tex_name.getHeight());
		ondraw_cnt++;
	}

	// Draws tex as one quad at (x,y), w by h, showing only the visible part of its padded texture.
	void draw(GL10 gl,Texture tex,float x,float y,float w,float h)
	{
		float u=(float)tex.getWidth()/tex._w2,v=(float)tex.getHeight()/tex._h2;
		vertex.put(new float[]{x,y,x+w,y,x,y+h,x+w,y+h}).position(0);
		coord.put(new float[]{0,0,u,0,0,v,u,v}).position(0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D,tex._name);
		gl.glVertexPointer(2,GL10.GL_FLOAT,0,vertex);
		gl.glTexCoordPointer(2,GL10.GL_FLOAT,0,coord);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP,0,4);
	}
	static FloatBuffer floatBuffer()
	{
		return ByteBuffer.allocateDirect(8*Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}
}
