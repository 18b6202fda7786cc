package com.dravotec.ctmobile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.teldefen.mdimobilelib.views.splashscreen.MdiSplashScreen;

/**
 * Splash screen activity for the CT platform.
 * It closes itself when its task is brought to the front, and otherwise opens
 * the main activity after a short delay.
 */
public class CTSplashActivity extends MdiSplashScreen
{
	private final Handler handler = new Handler();
	private Runnable openMain;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	 @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		 // Window features must be requested before content is set, so this comes before
		 // super.onCreate.
		 requestWindowFeature(Window.FEATURE_NO_TITLE); 
		 super.onCreate(savedInstanceState);

		 // When the task is only brought to the front, this splash closes instead of covering the
		 // running app.
		 if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) 
		 {
			 finish();
		 }
		 
	}
	 
	/*
	 * On resume is where the transition to the main activity happens, delayed by one second to
	 * allow for the splash screen to be visible for one second
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
		//This creates a delay, to allow the splash screen to be present for 1 second
		handler.postDelayed(openMain = new Runnable()
		{
				@Override
				public void run() 
				{
					// Runs one second after the last resume, then closes the splash so Back does not
					// return to it.
					startNextActivity();
					finish();
				}
		}
		,1000L);
	}

	/*
	 * A splash that is left before its second is up opens nothing; the next resume waits again.
	 */
	@Override
	public void onPause()
	{
		handler.removeCallbacks(openMain);
		super.onPause();
	}
	
	
	/**
	 * Starts the next activity, which is the {@link MainActivity}
	 */
	private void startNextActivity() 
	{
		Intent ourIntent = new Intent(this, MainActivity.class);
		startActivity(ourIntent);
	}

	@Override
	public int getLayoutId() 
	{
		return R.layout.splash_screen;
	}
}
