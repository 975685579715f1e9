/*
 * Untitled dialog that lists Relation entries as tag-and-link rows and opens the tapped link in a
 * viewer activity, then closes. setData builds the items from the relations and keeps the same
 * list so a tapped row can be mapped back to its Relation.
 */
package fm.soundtracker.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import fm.soundtracker.artist.Relation;

import greendroid.widget.ItemAdapter;
import greendroid.widget.item.Item;
import greendroid.widget.item.SubtitleItem;

import java.util.ArrayList;

public class SubtitleListDialog extends Dialog implements OnItemClickListener {

	private ListView mList;
	private ArrayList<Relation> mRelations;
	
	public SubtitleListDialog(Context context) {
		super(context);
		mList = new ListView(getContext());
		mList.setOnItemClickListener(this);
		// Window features must be requested before any content is set, so this runs in the
		// constructor, ahead of setContentView in onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(mList);
	}
	
	/**
	 * Call before a row can be tapped; without it mRelations is null in onItemClick.
	 */
	public void setData(ArrayList<Relation> relations) {
		mRelations = relations;
		ArrayList<Item> items = new ArrayList<Item>();
		// Items are added in list order, so adapter position i is mRelations index i.
		for(Relation r: relations){
			items.add(new SubtitleItem(r.tag, r.link));
		}
		mList.setAdapter(new ItemAdapter(getContext(), items));
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    // The stored link is parsed as the URI for ACTION_VIEW, so the system picks the app that
	    // handles it.
	    intent.setData(Uri.parse(mRelations.get(position).link));
	    getContext().startActivity(intent);
	    dismiss();
	}

}
