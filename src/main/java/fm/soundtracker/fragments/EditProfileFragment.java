/*
 * Edits the signed-in user's profile. onCreateView binds the fields and the two gender toggles,
 * then fills them from the user. On done, checkProfileData validates the text fields, and
 * updateProfile puts only the values that differ from the stored user into an UpdateData. Two
 * tasks then start: the account update and the photo upload. After a successful server update, the
 * account task copies the changed name, gender, mood and email fields onto the user object and
 * passes it to updateUserInfo.
 */
package fm.soundtracker.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ToggleButton;

import com.androidquery.AQuery;

import fm.soundtracker.R;
import fm.soundtracker.data.AppSettings;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.UpdateData;
import fm.soundtracker.ui.CustomToast;
import fm.soundtracker.ui.event.ProgressAsyncTask;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

public class EditProfileFragment extends SoundTrackerSignUpFragment {

    /*
     * ########## CONSTANTS #############
     */
    public static final String TAG = "edit_profile";


    /*
     * ########## WIDGETS #############
     */
    ToggleButton maleButton;
    ToggleButton femaleButton;


    public EditProfileFragment() {
        // default
    }

    public EditProfileFragment(AppSettings appData) {
        super(appData);
    }

    /*
     * #######################################
     * LIFECYCLE
     * #######################################
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.profile, container, false);

        // init widgets
        v.findViewById(R.id.done).setOnClickListener(this);
        v.findViewById(R.id.user_image).setOnClickListener(this);
        maleButton = (ToggleButton) v.findViewById(R.id.male_button);
        maleButton.setOnClickListener(this);
        femaleButton = (ToggleButton) v.findViewById(R.id.female_button);
        femaleButton.setOnClickListener(this);
        // Runs after both toggles are bound, because it sets their checked states.
        populateProfileData(v);

        return v;
    }

    /*
     * #######################################
     * FUNCTIONALITY
     * #######################################
     */

    /*
     * ######### UI UPDATE FUNCTIONALITY #############
     */
    @Override
    public void onClick(View v) {

        Animation a;
        a = AnimationUtils.loadAnimation(getApplicationContext(),
                                         R.anim.btn_anim);
        a.reset();
        v.clearAnimation();

        switch (v.getId()) {

            case R.id.user_image:
                chooseUserImage();
                break;

            case R.id.male_button:
                femaleButton.setChecked(false);
                // A ToggleButton flips itself before the listener runs, so forcing it back to
                // checked makes a second tap keep it selected. The other toggle is always
                // unchecked, so at most one is on.
                maleButton.setChecked(true);
                break;

            case R.id.female_button:
                maleButton.setChecked(false);
                femaleButton.setChecked(true);
                break;

            case R.id.done:
                if (checkProfileData()) {
                    updateProfile();
                }
                break;
        }

    }

    /**
     * Collects the changed profile fields and starts the update and photo upload tasks
     */
    private void updateProfile() {
        Friend user = getUser();
        UpdateData data = new UpdateData();
        AQuery aq = getAquery().recycle(getView());
        String userData = user.getFirstName();
        String updateValue = aq.id(R.id.first_name).getEditable().toString();
        // Each text field goes into data only when it differs from the stored value, so unchanged
        // fields stay null and the update task leaves them alone.
        if (!userData.equals(updateValue)) {
            data.firstName = updateValue;
        }
        userData = user.getLastName();
        updateValue = aq.id(R.id.last_name).getEditable().toString();
        if (!userData.equals(updateValue)) {
            data.lastName = updateValue;
        }
        userData = user.getEmail();
        updateValue = aq.id(R.id.email).getEditable().toString();
        if (!userData.equals(updateValue)) {
            data.email = updateValue;
        }
        userData = user.getPassword();
        updateValue = aq.id(R.id.password).getEditable().toString();
        if (!userData.equals(updateValue)) {
            data.password = updateValue;
        }
        // Gender compares the translated string of the current toggle state with the stored
        // gender.
        updateValue = translateGender(getSelectedGender());
        if (!updateValue.equals(user.getGender())) {
            data.gender = updateValue;
        }
        updateValue = aq.id(R.id.mood).getEditable().toString();
        // Mood is sent when it changed and also whenever the field is empty.
        if (!updateValue.equals(user.getMood()) || updateValue.length() == 0) {
            data.mood = updateValue;
        }
        if (mProfilePicture != null) {
            data.image = mProfilePicture;
        }
        executeTask(new UpdateProfileTask(getActionBarActivity(), true), new UpdateData[]{data});
        // The photo upload receives data.image, which stays null when no new picture was chosen.
        executeTask(new LoginFragment.UploadPhotoTask(), new Bitmap[]{data.image});
    }

    private int getSelectedGender() {
        // Maps toggle state to 0 for male, 2 for female and 1 when neither is checked;
        // populateProfileData's switch uses the same codes.
        return (maleButton.isChecked() ? 0 : (femaleButton.isChecked() ? 2 : 1));
    }

    /**
     * pass the data of profile to profile screen
     *
     * @param view
     */
    public void populateProfileData(View view) {
        Friend user = getUser();
        AQuery aq = getAquery().recycle(view);
        aq.id(R.id.first_name).getEditText().setText(user.getFirstName());
        aq.id(R.id.last_name).getEditText().setText(user.getLastName());
        aq.id(R.id.email).getEditText().setText(user.getEmail());
        aq.id(R.id.password).getEditText().setText(user.getPassword());
        aq.id(R.id.user_image).image(user.getOwnerImageURL(), true, true, 0, 0, null, 0);
        // Null mood and gender are replaced with "" on the user object itself, so the
        // translateGender call and getMood().length() below never see null.
        if (user.getMood() == null) {
            user.setMood("");
        }
        if (user.getGender() == null) {
            user.setGender("");
        }
        switch (translateGender(user.getGender())) {
            case 0:
                maleButton.setChecked(true);
                femaleButton.setChecked(false);
                break;
            case 1:
                maleButton.setChecked(false);
                femaleButton.setChecked(false);
                break;
            case 2:
                maleButton.setChecked(false);
                femaleButton.setChecked(true);
                break;
            default:
                break;
        }
        // The mood field is only filled when the stored mood is non-empty.
        if (user.getMood().length() > 0) {
            aq.id(R.id.mood).getEditText().setText(user.getMood());
        }
    }

    public boolean checkProfileData() {
        AQuery aq = getAquery().recycle(getView());
        String firstName = aq.id(R.id.first_name).getEditable().toString();
        String lastName = aq.id(R.id.last_name).getEditable().toString();
        String email = aq.id(R.id.email).getEditable().toString();
        String password = aq.id(R.id.password).getEditable().toString();
        // The error state is reset on each call, so messages from an earlier attempt are not
        // repeated.
        mError = false;
        mErrorMsg = new StringBuffer();
        if (lastName.length() < 2) {
            mError = true;
            mErrorMsg.append(getString(R.string.two_characters_input)).append("\n");
        }
        // The first-name message is only added when the last name passed, so two short names still
        // produce a single two-characters line.
        if (firstName.length() < 2 && !mError) {
            mError = true;
            mErrorMsg.append(getString(R.string.two_characters_input)).append("\n");
        }
        // Email needs an @ and at least five characters; password needs at least six. All failing
        // messages are joined with newlines into one toast.
        if (!(email.contains("@")) || (email.length() < 5)) {
            mError = true;
            mErrorMsg.append(getString(R.string.enter_valid_email)).append("\n");
        }
        if (password.length() < 6) {
            mError = true;
            mErrorMsg.append(getString(R.string.short_password)).append("\n");
        }
        if (mError) {
            CustomToast.show(getActionBarActivity(), mErrorMsg.toString());
        }
        return !mError;
    }

    /**
     * update profile information
     */
    private class UpdateProfileTask extends ProgressAsyncTask<UpdateData, Boolean, Boolean> {

        public UpdateProfileTask(Activity context, boolean cancelAllowed) {
            super(context, cancelAllowed);
        }

        @Override
        protected Boolean doInBackground(UpdateData... params) {

            Friend user = getUser();
            UpdateData data = params[0];

            boolean success = SoundTrackerDAO.getInstance().updateAccount(data);

            // Local fields change only after the server accepts the update; password and image are
            // not copied onto the user here.
            if (success) {
                if (data.firstName != null) {
                    user.setFirstName(data.firstName);
                }

                if (data.lastName != null) {
                    user.setLastName(data.lastName);
                }

                if (data.gender != null) {
                    user.setGender(data.gender);
                }

                if (data.mood != null) {
                    user.setMood(data.mood);
                }

                if (data.email != null) {
                    user.setEmail(data.email);
                }

                updateUserInfo(user);
            }


            return success;
        }

        @Override
        protected String getText() {
            return getString(R.string.loading);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // The toast is skipped when the fragment is no longer visible by the time the task
            // finishes.
            if (isVisible()) {
                if (success) {
                    CustomToast.show(getApplicationContext(), getString(R.string.profile_updated));
                } else {
                    CustomToast.show(getApplicationContext(), getString(R.string.error));
                }
            }
        }

    }
}
