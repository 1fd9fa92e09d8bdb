/*
 * Waits for the verification PIN sent to the stored number: either the user types it, or an
 * incoming SMS picked up by PINReceiver fills it in. onPinEntered runs CreateUserRoutine with that
 * PIN. A countdown measured from the stored validation time opens ResendValidationActivity when it
 * runs out, unless userCreated has already cancelled it. Once the user is created, the next screen
 * is number selection when no persona exists, and the main screen otherwise.
 */
package flyp.android.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import flyp.android.R;
import flyp.android.receivers.PINReceiver;
import flyp.android.util.audio.AudioPlayer;
import flyp.android.util.feature.CountDownTimer;
import flyp.android.util.text.MDNUtil;
import flyp.android.views.activities.EnterPINView;
import flyp.android.volley.backend.Call;
import flyp.android.volley.routines.startup.CreateUserRoutine;

public class EnterPINActivity extends FlypActivity implements PINReceiver.SMSReceiverListener, CountDownTimer.TimerListener,
	EnterPINView.PINViewListener, CreateUserRoutine.CreateUserListener
{
	private static final String TAG = EnterPINActivity.class.getSimpleName();
	
	private EnterPINView view;
	
	/**
	 * It is only ever set to true, in cancelTimerCountdown.
	 */
	private boolean isCancelled;
	
	private PINReceiver smsReceiver;
	private CountDownTimer timer;
	private MDNUtil mdnUtil;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enter_pin);
		
		initToolbar(getString(R.string.enter_verification_code), assetManager.getPersonaColor("1"), false);
		
		mdnUtil = MDNUtil.getInstance();
		
		view = findViewById(R.id.enterpin_root);
		
		String fullNumber = prefs.getString("MDN");
		// The stored full MDN is shown in national form for the client's country code.
		view.init(mdnUtil.toNational(client.getNumberCountryCode(), fullNumber), this);
		
		startTimerCountdown();

		smsReceiver = new PINReceiver(this);
		
		// The receiver is removed either two seconds after a PIN arrives or in onDestroy,
		// whichever comes first; unregister nulls the field, so the second call does nothing.
		registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				view.openKeyboard();
			}
		}, 300);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		view.closeKeyboard(getWindow());
	}
	
	private void startTimerCountdown()
	{
		long validationTime = preferences.getValidationTime();
		// five minutes
		long waitMilliseconds = 300000L;
		// The window runs five minutes from the stored validation time, not from when this screen
		// opened. For example, a code requested two minutes ago gives 180000 ms; once the deadline
		// has passed, the timer is started with 0.
		long deadline = validationTime + waitMilliseconds;
		long currentTime = System.currentTimeMillis();
		long future;
		
		if(deadline > currentTime)
		{
			future = deadline - currentTime;
			log.d(TAG, "timer set for: " + future  + " in future");
		}
		else
		{
			future = 0;
		}
		
		timer = new CountDownTimer(0, future, this);
		timer.start();
	}
	
	private void cancelTimerCountdown()
	{
		timer.cancel();
		isCancelled = true;
	}
	
	@Override
	public void onPinEntered(String pin)
	{
		view.closeKeyboard(getWindow());
		
		CreateUserRoutine createUserRoutine = new CreateUserRoutine(this, this, backend, personaDAO, contactDAO, greetingDAO, prefs, pin, client, mdnUtil);
		// The routine reports back through userCreated on success or through connectionError on
		// failure.
		createUserRoutine.run();
	}

	@Override
	public void userCreated()
	{
		cancelTimerCountdown();
		Intent intent;
		
		if(personaDAO.getAllPersonas().size() == 0)
		{
			intent = new Intent(this, NumberSelectorActivity.class);
		}
		else
		{
			intent = new Intent(this, MainActivity.class);
		}
		
		startActivity(intent);
		finish();
	}
	
	@Override
	public void SMSReceived(final String pin)
	{
		log.d(TAG, "pin received");
		
		// The PIN is placed in the view two seconds after the SMS arrives, and the receiver is
		// dropped at that point, so later messages are not picked up.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				view.addPinToView(pin);
				unregister();
			}
		}, 2000);
	}

	@Override
	public void timesUp(int timerId)
	{
		// The flag stops the resend screen and its sound when the timer fires after a user has
		// already been created.
		if(!isCancelled)
		{
			Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			AudioPlayer.getInstance().playAudio(this, uri);
			
			Intent intent = new Intent(this, ResendValidationActivity.class);
			startActivity(intent);
			
			view.resetView();
			finish();
		}
	}
	
	@Override
	public void connectionError(Call callType, String error)
	{
		alertDialogUtil.showAlert(this, getString(R.string.server_error), getString(R.string.error_getting_flyp) + error, false);
		// Resetting the view after the alert lets the user enter the code again.
		view.resetView();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A screen left before its wait ends does not open the resend screen.
		timer.cancel();
		unregister();
	}
	
	private void unregister()
	{
		try
		{
			if(smsReceiver != null)
			{
				unregisterReceiver(smsReceiver);
				smsReceiver = null;
			}
		}
		catch (Throwable t)
		{
			// A failed unregister is only logged, so onDestroy still completes.
			log.e(t);
		}
	}
}
