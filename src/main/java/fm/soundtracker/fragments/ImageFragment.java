package fm.soundtracker.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import fm.soundtracker.R;

/**
 * Shows a single image loaded from a URL with AQuery.
 */
public class ImageFragment extends BaseFragment {
    private String mUrl;

    /**
     * The URL is set before the fragment is attached and kept in its arguments, so a re-created
     * fragment has it too.
     */
    public static ImageFragment getInstance(String url){
        ImageFragment fragment = new ImageFragment();
        fragment.setUrl(url);
        return fragment;
    }

    private void setUrl(String url){
        mUrl = url;
        Bundle args = new Bundle();
        args.putString("url", url);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mUrl = getArguments().getString("url");
        View view = inflater.inflate(R.layout.image, container, false);
        AQuery aq = new AQuery(view);
        aq.id(R.id.image).image(mUrl);
        return view;
    }


}
