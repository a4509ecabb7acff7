/*
 * Robolectric drives PrismActivity through its lifecycle and checks the window flags, the
 * user-present receiver, sound loading, the 66 ms tick, drawing, texture sizing and saving. setUp
 * gives every media source info so MyRenderer.initSound gets a real player. The gl helper returns
 * a GL10 proxy whose recorded binds and draws let the drawing tests check order, and whose name
 * counter makes texture names follow creation order. The save test writes q.dat into the app's
 * files, and a freshly built activity's renderer reads it back in its constructor.
 */
package jp.co.welrenix.prism;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PrismActivityTest
{
	@Before
	public void setUp()
	{
		// The host's part: without media info, Robolectric's MediaPlayer.create gives null.
		ShadowMediaPlayer.setMediaInfoProvider(source->new ShadowMediaPlayer.MediaInfo(1000,0));
	}

	// A GL10 stand-in for the GPU driver: glGenTextures hands out 1, 2, ...; binds and draws are
	// recorded in calls.
	static GL10 gl(List<String> calls)
	{
		// A one-element array lets the lambda bump the counter; each proxy starts at zero, so its
		// first texture is named 1 and its second 2.
		int[] next={0};
		return (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(),new Class<?>[]{GL10.class},(proxy,m,args)->
		{
			// args[1] is the names array and args[2] the offset, so the name lands where the
			// caller reads it.
			if(m.getName().equals("glGenTextures"))((int[])args[1])[(int)args[2]]=++next[0];
			if(m.getName().equals("glBindTexture"))calls.add("bind "+args[1]);
			if(m.getName().equals("glDrawArrays"))calls.add("draw");
			return null;
		});
	}


	@Test
	public void startGivesFullScreenGlViewAndPreparedMusic()
	{
		PrismActivity a=Robolectric.buildActivity(PrismActivity.class).create().get();
		int flags=a.getWindow().getAttributes().flags;
		assertNotEquals(0,flags&WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertNotEquals(0,flags&WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertTrue(a.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertEquals(AudioManager.STREAM_MUSIC,a.getVolumeControlStream());
		assertSame(a.glview,((ViewGroup)a.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY,a.glview.getRenderMode());
		assertTrue(registered(a));
		// Only create has run, so the player is prepared but not started.
		assertEquals(ShadowMediaPlayer.State.PREPARED,shadowOf(a.glview.renderer.bgm).getState());
	}

	static boolean registered(PrismActivity a)
	{
		for(ShadowApplication.Wrapper w:shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
		{
			if(w.broadcastReceiver==a.receiver&&w.intentFilter.hasAction(Intent.ACTION_USER_PRESENT))return true;
		}
		return false;
	}

	@Test
	public void resumeLoadsEffectsTicksEvery66msAndPlaysMusic()
	{
		// setup runs create, start and resume, so the pool is built and the tick is scheduled.
		PrismActivity a=Robolectric.buildActivity(PrismActivity.class).setup().get();
		MyRenderer r=a.glview.renderer;
		assertNotNull(r.sp);
		// Entry 0 is the music (flag 1), so it gets no pool ID; every effect after it must get a
		// nonzero one.
		assertEquals(0,r.snd[0]);
		for(int i=1;i<r.snd.length;i++)assertNotEquals(0,r.snd[i]);
		for(int i=0;i<2;i++)
		{
			// Checking twice shows each tick schedules the next one 66 ms after the current time.
			assertEquals(SystemClock.uptimeMillis()+66,shadowMainLooper().getNextScheduledTaskTime().toMillis());
			shadowMainLooper().idleFor(Duration.ofMillis(66));
		}
		assertTrue(r.bgm.isPlaying());
	}

	@Test
	public void lockedResumeWaitsForOneUserPresent()
	{
		ActivityController<PrismActivity> c=Robolectric.buildActivity(PrismActivity.class).create().start();
		PrismActivity a=c.get();
		MyRenderer r=a.glview.renderer;
		// Restricted input mode makes the keyguard report the screen as locked when resume runs.
		shadowOf(a.getSystemService(android.app.KeyguardManager.class)).setinRestrictedInputMode(true);
		c.resume();
		assertNull(r.sp);
		assertNull(a.handler);
		assertFalse(r.bgm.isPlaying());

		a.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowMainLooper().idle();
		SoundPool sp=r.sp;
		assertNotNull(sp);
		assertTrue(a.handler.hasMessages(0));
		assertTrue(r.bgm.isPlaying());

		// A second broadcast must keep the same pool, so the receiver acts on the first
		// user-present only.
		a.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowMainLooper().idle();
		assertSame(sp,r.sp);
	}

	@Test
	public void frameDrawsImageAndNameAndCountsIt()
	{
		MyRenderer r=Robolectric.buildActivity(PrismActivity.class).setup().get().glview.renderer;
		List<String> calls=new ArrayList<>();
		GL10 gl=gl(calls);
		r.onSurfaceCreated(gl,null);
		r.onSurfaceChanged(gl,480,800);
		calls.clear();
		r.onDrawFrame(gl);
		// The image texture is created first and gets name 1, and the app name gets 2, so the
		// order shows the image is drawn before the name.
		assertEquals(List.of("bind 1","draw","bind 2","draw"),calls);
		assertEquals(1,r.ondraw_cnt);
	}

	@Test
	public void textureKeepsVisibleSizeAndPadsToPowersOfTwo()
	{
		GL10 gl=gl(new ArrayList<>());
		Texture t=new Texture(gl,Bitmap.createBitmap(300,100,Bitmap.Config.ARGB_8888));
		// 300 by 100 pads to 512 by 128, the next powers of two, and keeps its visible size.
		assertEquals(List.of(300,100,512,128,1),List.of(t.getWidth(),t.getHeight(),t._w2,t._h2,t._name));

		Paint p=new Paint();
		p.setAntiAlias(true);
		p.setTextSize(32);
		Texture s=new Texture(gl,"Prism",32);
		assertEquals((int)p.measureText("Prism"),s.getWidth());
		assertEquals((int)(p.descent()-p.ascent()),s.getHeight());
		// One set bit means a power of two, and half of it falling below the width means it is the
		// smallest that fits.
		assertTrue(s.getWidth()>0&&s._w2>=s.getWidth()&&s._w2/2<s.getWidth()&&Integer.bitCount(s._w2)==1);
		assertTrue(s._h2>=s.getHeight()&&s._h2/2<s.getHeight()&&Integer.bitCount(s._h2)==1);
	}

	@Test
	public void pauseStopsTicksAndSoundAndSavesOnlyAfterAFrame()
	{
		ActivityController<PrismActivity> c=Robolectric.buildActivity(PrismActivity.class).setup();
		PrismActivity a=c.get();
		MyRenderer r=a.glview.renderer;
		PrismActivity.MyHandler h=a.handler;
		c.pause();
		shadowMainLooper().idleFor(Duration.ofMillis(66));
		assertFalse(h.hasMessages(0));
		assertTrue(r.trophy.get_flag[76]);
		assertEquals(ShadowMediaPlayer.State.PAUSED,shadowOf(r.bgm).getState());
		assertNull(r.sp);
		// No frame has been drawn yet, so the pause leaves no save file.
		assertFalse(a.getFileStreamPath("q.dat").exists());

		c.resume();
		GL10 gl=gl(new ArrayList<>());
		r.onSurfaceCreated(gl,null);
		r.onDrawFrame(gl);
		// After one frame ondraw_cnt is 1, so this pause writes q.dat, and the next renderer's
		// constructor loads save_flag and trophy 76 from it.
		c.pause();
		assertTrue(a.getFileStreamPath("q.dat").exists());
		MyRenderer next=Robolectric.buildActivity(PrismActivity.class).create().get().glview.renderer;
		assertTrue(next.save_flag&&next.trophy.get_flag[76]);
	}

	@Test
	public void destroyUnregistersTheReceiver()
	{
		ActivityController<PrismActivity> c=Robolectric.buildActivity(PrismActivity.class).setup();
		assertTrue(registered(c.get()));
		c.pause().stop().destroy();
		// Destroy must remove the receiver from the application's registered list.
		assertFalse(registered(c.get()));
	}
}
