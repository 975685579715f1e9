/*
 * One walkthrough page whose layout id arrives through fragment arguments; it inflates that layout
 * and, if the layout has a skip button, lets the user leave the tutorial. Skipping stores a
 * tutorial flag in shared preferences, closes the host activity and opens the login screen or the
 * root screen depending on whether the settings report a logged-in user.
 */
package fm.soundtracker.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerLoginActivity;
import fm.soundtracker.SoundTrackerRootActivity;
import fm.soundtracker.data.AppSettings;

public class WalkthroughPattern extends BaseFragment {
    
    /**
     * Set by the int constructor and read again from the arguments in onCreate, so a page
     * re-created through the no-argument constructor still knows its layout.
     */
    int layoutId;
    private AppSettings mSettings;
    /**
     * Android re-creates fragments through a public no-argument constructor; the layout id then
     * comes only from the arguments.
     */
    public WalkthroughPattern() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	mSettings = new AppSettings(getActivity().getApplicationContext());
    	// Arguments exist only if the page was built with the int constructor.
    	layoutId = getArguments().getInt("layoutId");
    }

    TextView skip;

    /**
     * The page layout is passed here, kept in the arguments so that a re-created page has it too,
     * and inflated in onCreateView.
     */
    public WalkthroughPattern(int layoutId) {
        this.layoutId = layoutId;
        Bundle args = new Bundle();
        args.putInt("layoutId", layoutId);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(layoutId, container, false);
        skip = (TextView)view.findViewById(R.id.skip);
        // Layouts without a skip view get no listener.
        if (skip != null) {
            skip.setOnClickListener(skipClickListener());
        }
        return view;
    }

    
    private OnClickListener skipClickListener() {
        return new OnClickListener() {

            @Override
            public void onClick(View v) {
                skipTutorial();
            }
        };
    }

    /**
     * Commits the tutorial flag synchronously before leaving; logged-out users go to login with
     * the LOGIN action, logged-in ones to the root with skipLogin and a cleared task stack. Errors
     * are only logged.
     */
    private void skipTutorial() {
        try {
            getActivity().getSharedPreferences("SoundTracker", Context.MODE_PRIVATE).edit().putBoolean("tutorial1", true).commit();
            if (!mSettings.isLoggedIn()) {
                getActionBarActivity().finish();
                Intent i = new Intent(getActivity(), SoundTrackerLoginActivity.class);
                i.setAction("fm.soundtracker.intent.LOGIN");
                startActivity(i);
			} else{
				getActionBarActivity().finish();
				Intent i = new Intent(getActivity(), SoundTrackerRootActivity.class);
				i.putExtra("skipLogin", true);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
