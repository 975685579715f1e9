/*
 * Collects a new account's profile fields, validates them, and creates a SoundTracker account off
 * the UI thread. Email and password come either from the UpdateData handed over by the previous
 * screen or from this layout's own fields. A valid form becomes a Friend passed to SignUpTask,
 * whose background call to SoundTrackerDAO.createAccount reports back on the UI thread. On success
 * the credentials are stored in settings and a login task starts. A picture picked from the
 * gallery or camera is kept in mProfilePicture, and whether one exists is passed to that login
 * task.
 */
package fm.soundtracker.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;

import fm.soundtracker.R;
import fm.soundtracker.data.AppSettings;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.UpdateData;
import fm.soundtracker.ui.CustomToast;
import fm.soundtracker.util.AdWordsUtil;
import fm.soundtracker.util.GAUtil;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import java.io.IOException;

public class SoundTrackerSignUpFragment extends LoginFragment implements View.OnClickListener
{
	public static final int PICK_PHOTO_ID = 1;
	public static final int TAKE_PHOTO_ID = 0;
	public static final String TAG = "soundtracker_signup";
	/**
	 * Request codes that onActivityResult uses to tell a gallery pick from a camera capture.
	 */
	private static final int GALLERY_IMAGE_REQUEST = 23;
	private static final int CAMERA_IMAGE_REQUEST = 24;

	/**
	 * Validation state filled by signUp; both are reset after the errors are shown, so the next
	 * attempt starts with an empty message.
	 */
	protected boolean mError = false;
	protected StringBuffer mErrorMsg = new StringBuffer();
	/**
	 * Email and password entered on the previous screen. It is null when the fragment was built
	 * without it, in which case signUp reads both from this layout.
	 */
	protected UpdateData mUpdateData;

	public SoundTrackerSignUpFragment()
	{
		super();
	}

	public SoundTrackerSignUpFragment(AppSettings mSettings)
	{
		super(mSettings);
	}

	public SoundTrackerSignUpFragment(AppSettings mSettings, UpdateData updateData)
	{
		super(mSettings);
		mUpdateData = updateData;
	}

	@Override
	public void onStart()
	{
		super.onStart();

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	private boolean hasSignUpData()
	{
		return mUpdateData != null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.singn_up, container, false);

		v.findViewById(R.id.done).setOnClickListener(this);
		v.findViewById(R.id.user_image).setOnClickListener(this);

		AQuery aq = getAquery().recycle(v);

		aq.id(R.id.first_name).getEditText().setOnFocusChangeListener(getOnFocusChangeListener());
		aq.id(R.id.last_name).getEditText().setOnFocusChangeListener(getOnFocusChangeListener());

		GAUtil.sendRegistration(getActionBarActivity());
		AdWordsUtil.sendRegistration(getActionBarActivity());

		return v;
	}

	public void onClick(View v)
	{
		Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_anim);
		animation.reset();
		v.clearAnimation();
		switch (v.getId())
		{
		case R.id.user_image:
			chooseUserImage();
			break;
		case R.id.done:
			signUp();
			break;
		}
	}

	protected void chooseUserImage()
	{
		// Item 0 is take photo and item 1 is pick photo, matching TAKE_PHOTO_ID and PICK_PHOTO_ID
		// in the click handler below, so this array's order must follow those constants.
		final CharSequence[] items = { getString(R.string.take_photo), getString(R.string.pick_photo) };

		AlertDialog.Builder builder = new AlertDialog.Builder(getActionBarActivity());
		builder.setItems(items, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				switch (item)
				{
				case TAKE_PHOTO_ID:
					takePhoto();
					break;
				case PICK_PHOTO_ID:
					pickPhoto();
					break;
				}
			}

			private void pickPhoto()
			{
				Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
				galleryIntent.setType("image/*");
				startActivityForResult(galleryIntent, GALLERY_IMAGE_REQUEST);
			}

			private void takePhoto()
			{
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The capture intent is wrapped in a chooser so the user picks the camera app; the
				// result comes back under CAMERA_IMAGE_REQUEST.
				startActivityForResult(Intent.createChooser(cameraIntent, getString(R.string.choose_action)), CAMERA_IMAGE_REQUEST);
			}

		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void signUp()
	{
		AQuery aq = getAquery().recycle(getView());
		Friend user = new Friend();

		String firstName = aq.id(R.id.first_name).getEditable().toString();
		String lastName = aq.id(R.id.last_name).getEditable().toString();
		int gender = aq.id(R.id.gender_chooser).getSeekBar().getProgress();
		String mood = aq.id(R.id.mood).getEditable().toString();
		if (mood == null)
		{
			mood = " ";
		}
		String email;
		String password;
		if (hasSignUpData())
		{
			email = mUpdateData.email;
			password = mUpdateData.password;
		}
		else
		{
			email = aq.id(R.id.email).getEditable().toString();
			password = aq.id(R.id.password).getEditable().toString();
		}

		// Every check runs, so all failures are reported together. For example, an email without
		// "@" and a five-character password add two lines to mErrorMsg, and no task starts.
		if (email == null || !email.contains("@"))
		{
			mError = true;
			mErrorMsg.append(getString(R.string.enter_valid_email)).append("\n");
		}
		if (firstName.length() < 2)
		{
			mError = true;
			mErrorMsg.append(getString(R.string.enter_your_name)).append("\n");
		}
		if (lastName.length() < 2)
		{
			mError = true;
			mErrorMsg.append(getString(R.string.enter_your_last_name)).append("\n");
		}
		if (password == null || password.length() < 6)
		{
			mError = true;
			mErrorMsg.append(getString(R.string.short_password)).append("\n");
		}

		// The Friend is filled even when validation failed; it is only sent when mError stays
		// false.
		user.setEmail(email);
		user.setFirstName(firstName);
		user.setLastName(lastName);
		user.setPassword(password);
		user.setGender(translateGender(gender));
		user.setMood(mood);

		if (mError)
		{
			CustomToast.show(getActionBarActivity(), mErrorMsg.toString());

			mError = false;
			mErrorMsg = new StringBuffer();
		}
		else
		{
			new SignUpTask().execute(user);
		}
	}

	/**
	 * Maps the gender seek bar position to the server code: 0 gives "M", 2 gives "F", and 1 or any
	 * other value gives an empty string.
	 */
	protected String translateGender(int gender)
	{
		String s = "";
		switch (gender){
		case 0:
			s = "M";
			break;
		case 1:
			s = "";
			break;
		case 2:
			s = "F";
			break;
		}
		return s;
	}

	/**
	 * Inverse mapping: "M" or "F" in any case give 0 or 2. Anything else, including a null that
	 * throws inside the try, gives the neutral 1.
	 */
	protected int translateGender(String gender)
	{
		int i = 1;
		try
		{
			if (gender.equalsIgnoreCase("M"))
			{
				i = 0;
			}
			else if (gender.equalsIgnoreCase("F"))
			{
				i = 2;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return i;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Bitmap bitmap = null;

		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
			case GALLERY_IMAGE_REQUEST:
				Uri selectedImage = data.getData();
				// If decoding the chosen content fails, a toast is shown and bitmap stays null, so
				// the current picture is kept.
				try
				{
					bitmap = android.provider.MediaStore.Images.Media.getBitmap(getActionBarActivity().getContentResolver(), selectedImage);
				}
				catch (IOException e)
				{
					Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
				}
				// The photo event is sent with a new Friend for every successful result, whether
				// or not a bitmap was obtained.
				GAUtil.uploadPhoto(getActionBarActivity(), new Friend());
				break;
			case CAMERA_IMAGE_REQUEST:
				if (data.getExtras() != null)
				{
					// Without an output URI, the camera returns its image as a Bitmap in the
					// "data" extra.
					bitmap = (Bitmap) data.getExtras().get("data");
				}
				GAUtil.uploadPhoto(getActionBarActivity(), new Friend());
				break;
			}
			// Only a decoded image replaces mProfilePicture and the shown avatar; a cancelled or
			// failed pick leaves both unchanged.
			if (bitmap != null)
			{
				mProfilePicture = bitmap;
				getAquery().id(R.id.user_image).image(mProfilePicture).background(R.drawable.border_with_rounded_corners);
			}
		}
	}

	/**
	 * Runs account creation off the UI thread behind a progress dialog that cannot be cancelled.
	 */
	private class SignUpTask extends AsyncTask<Friend, Void, Void>
	{

		public SignUpTask()
		{
			// Built in the constructor, which runs on the thread that creates the task (the UI
			// thread in signUp), because the dialog needs the activity. It is shown later from
			// onProgressUpdate.
			mProgressDialog = new ProgressDialog(getActionBarActivity());
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setMessage(getString(R.string.loading));
		}

		@Override
		protected void onProgressUpdate(Void... values)
		{
			if (!mProgressDialog.isShowing())
			{
				try
				{
					mProgressDialog.show();
				}
				catch (WindowManager.BadTokenException e)
				{
					e.printStackTrace();
				}
			}
		}

		@Override
		protected Void doInBackground(Friend... params)
		{
			// publishProgress makes onProgressUpdate show the dialog on the UI thread before the
			// network call blocks this thread.
			publishProgress();
			signUp(params[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void param)
		{
			// Dismisses the dialog once the request returns; a dismiss error is logged rather than
			// thrown.
			if (mProgressDialog.isShowing())
			{
				try
				{
					mProgressDialog.dismiss();
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				}
			}
		}

		protected boolean signUp(final Friend user)
		{
			try
			{
				SoundTrackerDAO dao = SoundTrackerDAO.getInstance(getApplicationContext());
				// Blocking network call. A response of "success" counts as success; any other
				// response is shown to the user as a message.
				final String serverResponce = dao.createAccount(user);

				// Handling the result touches views and settings, so it is posted to the UI
				// thread.
				getActionBarActivity().runOnUiThread(new Runnable()
				{
					public void run()
					{
						if (serverResponce.equals("success"))
						{
							Toast.makeText(getApplicationContext(), getString(R.string.account_created), Toast.LENGTH_SHORT).show();
							// Stores the new credentials and login type before starting the login,
							// which is told whether a profile picture was chosen.
							mSettings.setLoginType(AppSettings.Account.soundtracker);
							mSettings.setSoundTrackerLogin(user.getEmail());
							mSettings.setSoundTrackerPassword(user.getPassword());

							new LoginSoundtrackerTask(getActionBarActivity(), mProfilePicture != null).execute(user.getEmail(),
									user.getPassword());

						}
						else
						{
							Toast.makeText(getActionBarActivity(), serverResponce, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
				// A NullPointerException during creation is logged and the bitmap cache is
				// cleared; no message is shown.
				BitmapAjaxCallback.clearCache();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				getActionBarActivity().runOnUiThread(new Runnable()
				{
					public void run()
					{
						Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
					}
				});
			}
			return false;
		}
	}

}
