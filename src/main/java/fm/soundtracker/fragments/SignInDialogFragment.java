/*
 * Dialog fragment inviting the user to sign in, with one button that opens the login screen and
 * one that just closes the dialog.
 */
package fm.soundtracker.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import fm.soundtracker.R;
import fm.soundtracker.util.Navigator;

public class SignInDialogFragment extends DialogFragment {

    public static SignInDialogFragment newInstance() {
        SignInDialogFragment frag = new SignInDialogFragment();
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Holo themes exist only from API 11, so older devices get the plain dialog theme.
        int style = STYLE_NORMAL;
        int theme = 0;
        if (Build.VERSION.SDK_INT < 11 ){
            theme = android.R.style.Theme_Dialog;
        }else {
            theme = android.R.style.Theme_Holo_Dialog;
        }
        setStyle(style, theme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The positive button leads to login; the negative one only dismisses, leaving the user on
        // the current screen.
        Dialog alertDialog = new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.app_name_title)
                .setMessage(R.string.sign_in_invite)
                .setPositiveButton(R.string.login,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The activity is fetched at click time rather than captured when
                                // the dialog is built.
                                Navigator.showLogin(SignInDialogFragment.this.getActivity());
                            }
                        }
                )
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dismiss();
                            }
                        }
                )
                .create();
        return alertDialog;
    }
}
