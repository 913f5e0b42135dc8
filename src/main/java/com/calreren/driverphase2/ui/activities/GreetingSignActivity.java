/*
 * Hosts the greeting sign screens full-screen, swapping a view fragment and an edit-form fragment
 * in one container. The intent's action extra picks the first fragment. setGreetingSign stores a
 * sign and returns to the view, and both loaders pass the intent extras plus any stored sign under
 * "sign". The toolbar starts hidden above the screen and is slid in and out by the show, hide and
 * toggle methods.
 */
package com.calreren.driverphase2.ui.activities;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.calreren.driverphase2.R;
import com.calreren.driverphase2.models.GreetingSignObject;
import com.calreren.driverphase2.ui.fragments.GreetingSignFormFragment;
import com.calreren.driverphase2.ui.fragments.GreetingSignFragment;

public class GreetingSignActivity extends BaseActionBarActivity {
	
	private Toolbar toolbar;
	private GreetingSignObject greetingSign;

	public static final int ACTION_VIEW = 1;
	public static final int ACTION_EDIT = 2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The window feature must be requested before setContentView, and the flags are set before
		// super.onCreate so the first layout is already full-screen.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		enterFullScreen();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_greeting_sing);

		toolbar = (Toolbar) findViewById(R.id.ab_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The toolbar's height is only known after the first layout, so it is moved off-screen
		// then. The listener removes itself so it runs once, using the Jelly Bean method name or
		// the older one.
		toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				//Define the initial position of the toolbar, it's gonna be off the screen.
				toolbar.setY(toolbar.getHeight() * -1);
				

				ViewTreeObserver obs = toolbar.getViewTreeObserver();

				if (obs.isAlive()) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						obs.removeOnGlobalLayoutListener(this);
					else
						obs.removeGlobalOnLayoutListener(this);
				}
			}
		});

		// Any value other than ACTION_EDIT, including a missing extra, shows the sign.
		if(getIntent().getIntExtra("action", ACTION_VIEW) == ACTION_EDIT){
			loadGreetingsForm();
		} else{
			loadGreetingsSign();
		}
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override public void trackScreenView() {
		// Screens are tracked when each fragment is loaded
	}

	public void toggleToolbar(){
		
		// A negative Y means the toolbar is still above the screen, so it is shown; otherwise it
		// is hidden.
		if(toolbar.getY()<0){
			showToolbar();
		}
		else{
			hideToolbar();
		}
	}
	
	public void showToolbar(){
		
		if(toolbar!=null){
			toolbar.animate()
					.translationY(0)
					.setInterpolator(new DecelerateInterpolator())
					.start();
		}
		
	}
	
	public void hideToolbar(){
		
		if(toolbar!=null){
			// Moves the toolbar up by its bottom edge, which puts it fully above the screen when
			// it sits at the top.
			toolbar.animate().translationY(-toolbar.getBottom())
				.setInterpolator(new AccelerateInterpolator()).start();
		}
	}
	
	public void loadGreetingsForm(){
		
		Bundle extras = getIntent().getExtras();
		// A sign set through setGreetingSign overrides whatever the intent carried under "sign",
		// since it is written into the same extras bundle.
		if(this.greetingSign != null)
			extras.putSerializable("sign", this.greetingSign);
		Fragment fragment = GreetingSignFormFragment.newInstance(extras);
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
		showToolbar();
		trackScreenView("Update Greeting Sign");
	}
	
	public void loadGreetingsSign(){
		Bundle extras = getIntent().getExtras();
		if(this.greetingSign != null)
		extras.putSerializable("sign", this.greetingSign);
		Fragment fragment = GreetingSignFragment.newInstance(extras);
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
		trackScreenView("Greeting Sign");
	}
	
	public void setGreetingSign(GreetingSignObject sign){
		this.greetingSign = sign;
		loadGreetingsSign();
	}
}
