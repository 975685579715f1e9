/*
 * First sign-up screen: takes an email and password, checks them, and hands them in an UpdateData
 * to SoundTrackerSignUpFragment, which it places on top. It reuses the login layout, with the
 * forgot-password, sign-up and title views hidden and the login button relabelled "Next". It also
 * offers Facebook sign-up and a hidden tap counter that switches the active server.
 */
package fm.soundtracker.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.androidquery.AQuery;

import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerForgotPasswordActivity;
import fm.soundtracker.data.AppSettings;
import fm.soundtracker.data.UpdateData;
import fm.soundtracker.ui.CustomToast;
import fm.soundtracker.webservices.connectivity.SoundTrackerConnection;

public class SoundtrackerUserDataFragment extends LoginFragment
{

	public static final String TAG = "soundtracker_login";

	public SoundtrackerUserDataFragment(AppSettings mSettings)
	{
		super(mSettings);

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeping the instance across configuration changes also keeps countTaps and mSettings.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.login_soundtracker, container, false);

		AQuery aq = getAquery().recycle(v);

		aq.id(R.id.login_facebook).clicked(this);
		aq.id(R.id.login_soundtracker).clicked(this);

		aq.id(R.id.forgot_password).invisible();
		aq.id(R.id.sign_up_soundtracker).invisible();

		aq.id(R.id.server_switcher).clicked(this);

		aq.id(R.id.email).getEditText().setOnFocusChangeListener(getOnFocusChangeListener());

		aq.id(R.id.facebook_title).getTextView().setText(getString(R.string.btn_sign_up) + " " + getString(R.string.facebook));
		aq.id(R.id.signup_title).invisible();
		aq.id(R.id.login_soundtracker).getButton().setText("Next");

		// Hides the soft keyboard when focus reaches the Next button.
		aq.id(R.id.login_soundtracker).getButton().setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					InputMethodManager imm = (InputMethodManager) getActionBarActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(aq.id(R.id.login_soundtracker).getButton().getWindowToken(), 0);
				}
			}
		});

		// Prefills both fields when a SoundTracker login is already saved; an empty saved login
		// leaves them blank.
		if (mSettings.getSoundTrackerLogin().length() != 0)
		{
			aq.id(R.id.email).getEditText().setText(mSettings.getSoundTrackerLogin());
			aq.id(R.id.password).getEditText().setText(mSettings.getSoundTrackerPassword());
		}
		return v;
	}

	/**
	 * Taps on the server switcher since the last toggle; this count is held only in memory.
	 */
	int countTaps = 0;

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.login_facebook:
			signInFacebook();
			break;
		case R.id.login_soundtracker:
			final UpdateData updateData = new UpdateData();
			updateData.email = getAquery().id(R.id.email).getEditable().toString();
			updateData.password = getAquery().id(R.id.password).getEditable().toString();
			StringBuilder alertMsgBuilder = new StringBuilder();
			if (updateData.password.length() < 6)
			{
				alertMsgBuilder.append(getString(R.string.short_password));
			}
			if (updateData.email.length() < 6 || !updateData.email.contains("@"))
			{
				alertMsgBuilder.append("\n").append(getString(R.string.enter_valid_email));
			}

			if (alertMsgBuilder.length() > 0)
			{
				CustomToast.show(getActionBarActivity(), alertMsgBuilder.toString());
			}
			else
			{
				replaceTopFragment(new SoundTrackerSignUpFragment(mSettings, updateData), true, SoundTrackerSignUpFragment.TAG);
			}
			break;
		case R.id.sign_up_soundtracker:
			// Passes the fields on without the checks done for the Next button.
			UpdateData updateData1 = new UpdateData();
			updateData1.email = getAquery().id(R.id.email).getEditable().toString();
			updateData1.password = getAquery().id(R.id.password).getEditable().toString();
			replaceTopFragment(new SoundTrackerSignUpFragment(mSettings, updateData1), true, SoundTrackerSignUpFragment.TAG);
			break;
		case R.id.forgot_password:
			startActivity(new Intent(getActionBarActivity(), SoundTrackerForgotPasswordActivity.class));
			break;
		case R.id.server_switcher:
			// every fourth tap toggles between the production and stage servers
			if (countTaps == 3)
			{
				countTaps = 0;
				// Reads the current mode from settings, asks SoundTrackerConnection for the other
				// server, then names the new server in a toast.
				boolean value = mSettings.isProduction();
				if (value)
				{
					SoundTrackerConnection.setActiveServer(false);
					CustomToast.show(getActionBarActivity(), "Stage");
				}
				else
				{
					SoundTrackerConnection.setActiveServer(true);
					CustomToast.show(getActionBarActivity(), "Production");
				}

			}
			else
			{
				countTaps++;
			}
			break;
		}
	}
}
