/*
 * Lets a user ask for a password reset by email. The reset button plays a press animation and,
 * when the email field is not empty, starts a ForgotPasswordAsyncTask with that address.
 * simpleAlert is public so other code can show a one-button result dialog, and when asked it opens
 * the login screen after OK. onStart reports the screen to both analytics helpers.
 */
package fm.soundtracker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;

import fm.soundtracker.util.AdWordsUtil;
import fm.soundtracker.util.FmStringUtil;
import fm.soundtracker.util.GAUtil;

public class SoundTrackerForgotPasswordActivity extends
		SoundtrackerLowLevelActivity {

	/**
	 * One listener serves the screen's buttons and picks the action by view id.
	 */
	private OnClickListenerImpl mOnClickListener = new OnClickListenerImpl();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_password);

		// Up navigation is turned off for this screen.
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setTitle(R.string.forgot_password);

		initButton(R.id.btn_fg_reset);
	}

	@Override
	public void onStart() {
		super.onStart();
		GAUtil.sendForgotPassword(getApplicationContext());
		AdWordsUtil.sendForgotPassword(getApplicationContext());
	}
	private void initButton(int id) {
		// The button takes the helper's bold Arial typeface.
		Typeface mFont = getTypeface();
		Button btn = (Button) findViewById(id);
		btn.setOnClickListener(mOnClickListener);
		btn.setTypeface(mFont);
	}

	private Typeface getTypeface() {
		Typeface mFont = FmStringUtil
				.getTypafaceArialBold(getApplicationContext());
		return mFont;
	}

	private class OnClickListenerImpl implements View.OnClickListener {
		public void onClick(View v) {

			Animation animation = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.btn_anim);
			v.startAnimation(animation);

			// Ids without a case still get the animation but take no action.
			switch (v.getId()) {
			case R.id.btn_fg_reset:
				requestForgottenPassword();
				break;
			}
		}
	}

	private void requestForgottenPassword() {
		String email = getTextFromEditText(R.id.email);

		// Only an empty string is rejected; an address of only spaces still starts the task.
		if (!email.equals("")) {
			new ForgotPasswordAsyncTask(this).execute(email);
		};
	}
	private String getTextFromEditText(int id) {

		EditText editText = (EditText) findViewById(id);
		String text = editText.getText().toString();

		return text;
	}

	public void simpleAlert(int title, int message, final Boolean close) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(title);
		alert.setMessage(message);
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				if(close) {
					// When close is true, the login screen is started on top of this one; this
					// activity is not finished.
					Intent intent = new Intent(SoundTrackerForgotPasswordActivity.this, SoundTrackerLoginActivity.class);
					startActivity(intent);
				}
			}
		});

		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}
}
