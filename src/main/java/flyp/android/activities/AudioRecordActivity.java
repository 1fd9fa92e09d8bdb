/*
 * Records one audio clip into a fixed temporary WAV file and lets the user play, pause, stop or
 * delete it. When the clip is sent, its file path goes back to the caller as the activity result.
 * Presses from the view and the footer are forwarded to AudioController, and its callbacks reach
 * the views through runOnUiThread. The audioRecorded flag decides whether leaving the screen first
 * asks for confirmation. A single confirmationDialog field serves both the delete prompt and the
 * send prompt, and the two are told apart by their fragment tag.
 */
package flyp.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import flyp.android.FlypApp;
import flyp.android.R;
import flyp.android.dialogs.GenericDialogFragment;
import flyp.android.util.audio.AudioController;
import flyp.android.views.activities.AudioRecordFooter;
import flyp.android.views.activities.AudioRecordView;

public class AudioRecordActivity extends FlypActivity implements AudioRecordView.ViewListener, GenericDialogFragment.GenericDialogListener,
        AudioController.AudioListener, AudioRecordFooter.FooterListener
{
	private static final String TAG = AudioRecordActivity.class.getSimpleName();

	private static final String TAG_SEND = "send";
	private static final String TAG_DELETE = "delete";

	private static final String MMS_WAV_FILENAME = "tempAudio.wav";

	protected static final String FILEPATH = "filepath";

	private AudioRecordView audioRecordView;
	private AudioRecordFooter audioRecordFooter;

	private AudioController audioController;

	private GenericDialogFragment confirmationDialog;

	private boolean audioRecorded;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_audio_record);

		audioRecordView = findViewById(R.id.ar_root);
		audioRecordFooter = findViewById(R.id.ar_footer_root);

		String colorIndex = null;
		// Reading the persona color is best effort: any failure leaves colorIndex null, and
		// getPersonaColor is then called with null.
		try
		{
			colorIndex = FlypApp.getSelectedPersona().getColorIndex();
		}
		catch (Throwable ignored)
		{
		}

		initToolbar(getString(R.string.audio_recorder_title), assetManager.getPersonaColor(colorIndex), true);
		audioRecordView.init(this);
		audioRecordFooter.init(this);

		audioController = new AudioController(this, MMS_WAV_FILENAME, this);
		// Deleting first clears any clip left in the same temp file from an earlier session, so
		// the screen starts empty; the footer stays hidden until something is recorded.
		audioController.delete();
		audioRecordFooter.setVisibility(View.GONE);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Each resume rebuilds the playback controls from the controller's current file state,
		// length and duration.
		resetView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if (id == android.R.id.home)
		{
			confirm();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void pressedPlay()
	{
		audioController.play();
	}

	@Override
	public void pressedStop()
	{
		audioController.stop();
	}

	@Override
	public String pressedRecord()
	{
		// Setting the flag here is what makes back or up later show the send prompt instead of
		// just closing.
		audioRecorded = true;
		audioRecordFooter.setVisibility(View.VISIBLE);
		return audioController.record();
	}

	@Override
	public void pressedPause()
	{
		audioController.pause();
	}

	@Override
	public void pressedDelete()
	{
		confirmationDialog = GenericDialogFragment.newInstance(getString(R.string.delete_audio_title),
				getString(R.string.delete_audio_text), getString(R.string.voicemail_ok),
				getString(R.string.voicemail_cancel), this);
		confirmationDialog.show(getSupportFragmentManager(), TAG_DELETE);
	}

	@Override
	public void positivePressed(boolean ok)
	{
		if (ok)
		{
			// Confirming either prompt clears the flag. A confirmed delete empties the file and
			// hides the footer; a confirmed send goes through pressedSend, which stops the
			// controller, sets the result path and finishes.
			audioRecorded = false;

			String tag = confirmationDialog.getTag();

			if (tag.equals(TAG_DELETE))
			{
				audioController.delete();
				audioRecordFooter.setVisibility(View.GONE);
				resetView();
			}
			else if (tag.equals(TAG_SEND))
			{
				pressedSend();
			}
		}
		else
		{
			// Declining the send prompt still leaves the screen, but with no setResult call, so
			// the caller receives no file path; declining the delete prompt changes nothing.
			if (confirmationDialog.getTag().equals(TAG_SEND))
			{
				finish();
			}
		}
	}

	@Override
	public void recordingLimitHit()
	{
		stopPlayback(true);
	}

	@Override
	public void recordingComplete(final boolean recording)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (!recording)
				{
					// A failed recording shows an alert, and the view is reset either way so the
					// controls match whatever the controller now holds.
					alertDialogUtil.showAlert((FlypActivity) ctx, getString(R.string.recording_error),
							getString(R.string.unable_to_save_recording), false);
				}
				resetView();
			}
		});
	}

	@Override
	public void playbackFinished()
	{
		stopPlayback(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is intercepted so that it goes through the same confirm step as the toolbar's up
		// button.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			confirm();
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	private void resetView()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				audioRecordView.setupPlayback(audioController.setup(), audioController.getHms(), audioController.getDuration());
			}
		});
	}

	private void stopPlayback(final boolean playbackFinished)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				audioRecordView.stop(playbackFinished);
			}
		});
	}

	private void setReturnData()
	{
		Intent intent = new Intent();
		// The caller reads the clip's path under the FILEPATH key, and RESULT_OK marks that a clip
		// was sent.
		intent.putExtra(FILEPATH, audioController.getFile().getAbsolutePath());
		setResult(RESULT_OK, intent);
	}

	private void confirm()
	{
		// For example, recording and then pressing back shows the send prompt, while pressing back
		// with nothing recorded, or after a confirmed delete, closes at once.
		if (audioRecorded)
		{
			confirmationDialog = GenericDialogFragment.newInstance(getString(R.string.send_audio_title),
					getString(R.string.send_audio_text), getString(R.string.ok),
					getString(R.string.cancel), this);
			confirmationDialog.show(getSupportFragmentManager(), TAG_SEND);
		}
		else
		{
			finish();
		}
	}

	/*
	 * Footer listener methods
	 */
	@Override
	public void pressedCancel()
	{
		audioController.stop();
		finish();
	}

	@Override
	public void pressedSend()
	{
		audioController.stop();
		setReturnData();
		finish();
	}

}
