/*
 * Hosts a full-screen GL surface view that draws only when asked, and drives it with a handler
 * loop that requests one frame and re-posts itself every 1000/FPS ms. On resume it checks the lock
 * screen: if unlocked it rebuilds the SoundPool, loads flagged sounds and starts the loop; if
 * locked it sets resume_flag, and the USER_PRESENT receiver does the same work after unlock.
 * onPause nulls the handler so the loop stops at its next tick, releases sound, and saves to q.dat
 * once at least one frame has been drawn.
 */
package jp.co.welrenix.prism;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

public class PrismActivity extends Activity
{
	/**
	 * Tick delay is integer 1000/15 = 66 ms, so the loop runs at roughly 15.15 ticks per second.
	 */
	final static int FPS = 15;

	MySurfaceView glview;
	MyHandler handler;

	/**
	 * True only while a resume is waiting for unlock; onPause clears it, so an unlock after
	 * pausing does not restart sound or the loop.
	 */
	boolean resume_flag=false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		glview = new MySurfaceView(this);
		glview.setFocusableInTouchMode(true);
		// With WHEN_DIRTY, frames appear only when onTick calls requestRender, so the handler loop
		// alone sets the frame rate.
		glview.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
		try
		{
			registerReceiver(receiver, filter);
		}
		catch(RuntimeException re)
		{
		}
		
		setContentView(glview);

		glview.renderer.initSound();
	}
	@Override
	public void onStart()
	{
		super.onStart();
	}
	@Override
	public void onResume()
	{
		super.onResume();

		KeyguardManager km =
		        (KeyguardManager)glview.renderer.context.getSystemService(KEYGUARD_SERVICE);
        
		// inKeyguardRestrictedInputMode is true while the lock screen is shown, so starting sound
		// and drawing is deferred to the receiver.
		boolean unlocked = !km.inKeyguardRestrictedInputMode();
		
		if (unlocked){
			glview.renderer.sp=new SoundPool(glview.renderer.snd.length,AudioManager.STREAM_MUSIC,0);
			for(int i=0;i<glview.renderer.snd.length;i++)
			{
				// Only entries whose snd_ele has the value-2 bit set are loaded (e.g. 2 or 3 load,
				// 1 does not); other snd slots keep their old values.
				if((MyRenderer.snd_ele[i]&2)!=0)glview.renderer.snd[i]=glview.renderer.sp.load(glview.renderer.context,MyRenderer.snd_list[i],1);
			}

			handler = new MyHandler();
			// sleep(0) queues the first tick at once; each tick then schedules the next.
			handler.sleep(0);

			glview.renderer.soundResume();
		}
		else{
			//ロック解除後にUSER_PRESENTで再開する
			resume_flag=true;
		}
	}
	@Override
	public void onPause()
	{
		super.onPause();

		// A tick already queued still runs, but onTick sees null and stops rescheduling, which
		// ends the loop.
		handler = null;

		if(!glview.renderer.trophy.get_flag[76])glview.renderer.trophy.add(76);

		glview.renderer.soundPause();
		glview.renderer.soundRelease();

		// Skips saving when no frame has been drawn since creation.
		if(glview.renderer.ondraw_cnt>=1){
			glview.renderer.save_flag=true;
			glview.renderer.save("q.dat");
		}
		
		resume_flag=false;
	}
	@Override
	public void onStop()
	{
		super.onStop();
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		unregisterReceiver(receiver);
	}
	@Override
	public void onRestart()
	{
		super.onRestart();
	}

	BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context c,Intent it)
		{
			// Ignores USER_PRESENT unless onResume deferred start-up because the screen was
			// locked.
			if(resume_flag)
			{
				glview.renderer.sp=new SoundPool(glview.renderer.snd.length,AudioManager.STREAM_MUSIC,0);
				for(int i=0;i<glview.renderer.snd.length;i++)
				{
					if((MyRenderer.snd_ele[i]&2)!=0)glview.renderer.snd[i]=glview.renderer.sp.load(glview.renderer.context,MyRenderer.snd_list[i],1);
				}
	
				handler = new MyHandler();
				handler.sleep(0);
	
				glview.renderer.soundResume();
				
				resume_flag=false;
			}
		}
	};
	
	void onTick()
	{
		if(handler!=null)
		{
			glview.requestRender();
			handler.sleep(1000/FPS);
		}
	}

	class MyHandler extends Handler
	{
		void sleep(int delay)
		{
			// Dropping any pending message first keeps at most one tick queued per handler, so
			// repeated sleep calls cannot raise the rate.
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0),delay);
		}
		@Override
		public void handleMessage(Message msg)
		{
			onTick();
		}
	}
}
