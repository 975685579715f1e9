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
     * The URL lives only in a field, set before the fragment is attached.
     */
    public static ImageFragment getInstance(String url){
        ImageFragment fragment = new ImageFragment();
        fragment.setUrl(url);
        return fragment;
    }

    private void setUrl(String url){
        mUrl = url;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflater.inflate(R.layout.image, container, false);
        AQuery aq = new AQuery(getActionBarActivity());
        aq.id(R.id.image).image(mUrl);
        return super.onCreateView(inflater, container, savedInstanceState);
    }


}
