// Stand-in for the MoPub SDK (com.mopub.nativeads.MoPubAdAdapter): wraps the app's own list
// adapter and serves its rows unchanged. It extends GreenDroid's ItemAdapter, as the app uses it
// in that place, and passes item changes on to the wrapped ItemAdapter. There is no ad server
// here, so loadAds places no ads.
package com.mopub.nativeads;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListAdapter;

import greendroid.widget.ItemAdapter;
import greendroid.widget.item.Item;

import java.util.ArrayList;
import java.util.List;

public class MoPubAdAdapter extends ItemAdapter {

    private final Adapter mOriginalAdapter;
    private final MoPubNativeAdPositioning.MoPubServerPositioning mAdPositioning;
    private final List<MoPubStaticNativeAdRenderer> mAdRenderers = new ArrayList<MoPubStaticNativeAdRenderer>();
    private String mAdUnitId;

    public MoPubAdAdapter(Activity activity, Adapter originalAdapter,
            MoPubNativeAdPositioning.MoPubServerPositioning adPositioning) {
        super(activity);
        mOriginalAdapter = originalAdapter;
        mAdPositioning = adPositioning;
        mOriginalAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /**
     * Renderers are kept but never used, as no ad rows exist here; in MoPub they build the views
     * of the ad rows.
     */
    public void registerAdRenderer(MoPubStaticNativeAdRenderer adRenderer) {
        mAdRenderers.add(adRenderer);
    }

    public void loadAds(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    @Override
    public void add(Item item) {
        ((ItemAdapter) mOriginalAdapter).add(item);
    }

    @Override
    public void insert(Item item, int index) {
        ((ItemAdapter) mOriginalAdapter).insert(item, index);
    }

    @Override
    public void remove(Item item) {
        ((ItemAdapter) mOriginalAdapter).remove(item);
    }

    @Override
    public void clear() {
        ((ItemAdapter) mOriginalAdapter).clear();
    }

    @Override
    public int getCount() {
        return mOriginalAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mOriginalAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mOriginalAdapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return mOriginalAdapter.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        return mOriginalAdapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return mOriginalAdapter.getViewTypeCount();
    }

    @Override
    public boolean isEnabled(int position) {
        return !(mOriginalAdapter instanceof ListAdapter) || ((ListAdapter) mOriginalAdapter).isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mOriginalAdapter.getView(position, convertView, parent);
    }
}
