/*
 * Shows a full-screen list of the stored decorations of one type code ("B", "H" or "N") and
 * reports taps and confirmed deletions to a listener. onCreate opens the database helper, builds
 * the Repo, and wires the empty view, title, icon, adapter and click handlers. onStart then has
 * the inner adapter reload every time the dialog starts. The adapter puts current items first,
 * then a null entry that is drawn as an "Archived" header, then the archived items. Both click
 * handlers skip that null entry. A confirmed deletion notifies the listener, deletes from the
 * database and reloads the list, in that order.
 */
package gov.pelraro.topical.fw.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import gov.pelraro.topical.fw.Common;
import gov.pelraro.topical.fw.R;
import gov.pelraro.topical.fw.dal.DatabaseHelper;
import gov.pelraro.topical.fw.dal.Repo;
import gov.pelraro.topical.fw.models.ContentDecoration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ContentDecorationDialog extends Dialog {

	private static final boolean D = false;
	
	private Context 		mCtx;
	/**
	 * Must be non-null, because onCreate, the long-press handler and getView all call
	 * equalsIgnoreCase on it.
	 */
	private String 			mContentDecorationType = null;
	private Repo			mRepo = null;
	private ContentDecorationDialogListener mListener = null;
	private ListView 		mListView = null;
	private ContentDecorationListAdapter mListAdapter = null;
	/**
	 * Obtained in onCreate and handed to the Repo that every query and delete in this dialog goes
	 * through.
	 */
	private DatabaseHelper helper;
	
	public ContentDecorationDialog(Context context, String contentDecorationType, ContentDecorationDialogListener listener) {
		super(context);
		mCtx = context;
		mContentDecorationType = contentDecorationType;
		mListener = listener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		this.setContentView(R.layout.dialog_content_decoration);
		this.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
		
		helper = OpenHelperManager.getHelper(mCtx, DatabaseHelper.class);
		mRepo = new Repo(getContext(), helper);
		
		mListView = (ListView) findViewById(android.R.id.list);
		
		// set empty view
		int emptyTextResourceID = R.string.no_notes;
		// Matching here is case-sensitive. Any code other than exactly "B" or "H" keeps the notes
		// empty text.
		if ("B".equals(mContentDecorationType)) {
			emptyTextResourceID = R.string.no_bookmarks;
		} else if ("H".equals(mContentDecorationType)) {
			emptyTextResourceID = R.string.no_highlights;
		}
		View emptyView = findViewById(android.R.id.empty);
		// The layout's empty view holds a TextView tagged "empty_text". The ListView shows it only
		// while the adapter has no rows.
		TextView noBookmarksText = (TextView) emptyView.findViewWithTag("empty_text");
		noBookmarksText.setText(emptyTextResourceID);
		mListView.setEmptyView(emptyView);
		
		//Set Adapter
		mListAdapter = new ContentDecorationListAdapter();
		mListView.setAdapter(mListAdapter);
		
		//Set title & Icon, Depending on the type
		if (mContentDecorationType.equalsIgnoreCase("B")) {
			// A code other than B, H or N, in any case, leaves the title and left icon unset.
			this.setTitle(mCtx.getResources().getString(R.string.bookmarks));
			this.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ctxmenu_copy);
		} else if (mContentDecorationType.equalsIgnoreCase("H")) {
			this.setTitle(mCtx.getResources().getString(R.string.highlights));
			this.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ctxmenu_highlight);
		} else if (mContentDecorationType.equalsIgnoreCase("N")) {
			this.setTitle(mCtx.getResources().getString(R.string.notes));
			this.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ctxmenu_note);
		}

		//Listener to handle what happens when the user touches an item in the list
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getItem returns null for the archive header row, so this check keeps header taps
				// from reaching the listener.
				ContentDecoration contentDecoration = (ContentDecoration) parent.getAdapter().getItem(position);
				if (contentDecoration != null && mListener != null) {
					mListener.contentDecorationSelected(contentDecoration);
				}
						
			}

		});
		
		//Listener to handle what happens when the user long presses a list item
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The archive header position holds null, so a long press on it is ignored.
				final ContentDecoration contentDecoration = (ContentDecoration) parent.getAdapter().getItem(position);
				if (contentDecoration == null) {
					return true;
				}
				
				//Delete Dialog
				AlertDialog.Builder dlg = 
					new AlertDialog.Builder(mCtx).setIcon(android.R.drawable.ic_dialog_alert)
												 .setTitle(R.string.confirm_delete_title)
												 .setNegativeButton(R.string.no, null)
												 .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															
															// With no listener set, confirming does nothing and
															// the record stays in the database. The list reloads
															// only after the database delete, so the row
															// disappears.
															if (mListener != null) {																
																// Tell the listener about the removal
																mListener.contentDecorationDeleted(contentDecoration);															
																//Delete it from the DB
																mRepo.ContentDecorations.delete(getContext(), contentDecoration);
																
																// Reload the list 
																mListAdapter.loadData();
															}
														    	
														}												    	  
												     });
				// The message is set on the builder after the buttons and before show. An
				// unrecognised code gives a dialog with no message.
				if (mContentDecorationType.equalsIgnoreCase("B")) {
					dlg.setMessage(R.string.confirm_delete_bookmark_message);
				} else if (mContentDecorationType.equalsIgnoreCase("H")) {
					dlg.setMessage(R.string.confirm_delete_highlight_message);
				} else if (mContentDecorationType.equalsIgnoreCase("N")) {
					dlg.setMessage(R.string.confirm_delete_note_message);
				}
				 
				dlg.show();
				
				// Returning true consumes the long press, including on the header row.
				return true;
			}
		});
		
	}
	
	/**
	 * onCreate has already built mListAdapter before this runs. Reloading on every start picks up
	 * changes made while the dialog was hidden.
	 */
	public void onStart() {
		super.onStart();

		//load data
		mListAdapter.loadData();
	}

	/**
	 *	ListAdapter that displays the list of content decorations of a specific type in the dialog,
	 * 	selected by the user
	 */
	private class ContentDecorationListAdapter extends BaseAdapter {
		
		/**
		 * Holds current items, then, only when archived items exist, one null header entry
		 * followed by the archived items.
		 */
		private ArrayList<ContentDecoration> mData = null;
		/**
		 * -1 means there is no header row. Otherwise it equals the number of current items.
		 * Example: 3 current and 2 archived give 6 rows, the header at 3 and archived items at 4
		 * and 5.
		 */
		private int mArchiveHeaderPosition = -1;
		
		public ContentDecorationListAdapter() {
			mData = new ArrayList<ContentDecoration>();
		}
		
		public void loadData() {
			// The current data version date is passed to the query together with the type code.
			Date d = Common.getCurrentDataVersion(getContext());
			
			List<ContentDecoration> contentDecorationData = mRepo.ContentDecorations.getContentDecorationsByDecorationType(d, mContentDecorationType);
			
			mArchiveHeaderPosition = -1;
			ArrayList<ContentDecoration> archivedDataList = new ArrayList<ContentDecoration>();
			ArrayList<ContentDecoration> currentDataList = new ArrayList<ContentDecoration>();
			
			for (ContentDecoration contentDecoration : contentDecorationData) {
				// The content is refreshed through the repo before Common.isNew examines it.
				mRepo.Contents.refresh(contentDecoration.getContent());
				
				// Items whose content Common.isNew rejects go to the archived section. All other
				// items stay in the current section.
				if (!Common.isNew(getContext(), contentDecoration.getContent())) {
					archivedDataList.add(contentDecoration);
				} else {
					currentDataList.add(contentDecoration);					
				}
			}
			
			//Recreate mData; a null entry marks the archive header
			mData = new ArrayList<ContentDecoration>();
			// Current items keep the order the query returned them in.
			mData.addAll(currentDataList);

			// With nothing archived, no null entry is added and the header position stays -1, so
			// getView never draws a header.
			if (archivedDataList.size() > 0 ) {
				mArchiveHeaderPosition = currentDataList.size();
				mData.add(null);
				mData.addAll(archivedDataList);
			}
			
			//Notify that the dataset has changed
			this.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public ContentDecoration getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			ContentDecoration contentDecoration = mData.get(position);
			// The header row has no record, so it reports id 0.
			return contentDecoration == null ? 0 : contentDecoration.getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is never reused, so each call inflates a fresh header or item layout and
			// the two row kinds are never mixed.
			LayoutInflater inflater = (LayoutInflater)mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v;
			// When the position is -1 nothing matches, because list positions start at 0.
			if (position == mArchiveHeaderPosition) {
				//Create Header
				v = inflater.inflate(R.layout.dialog_content_decoration_header, parent, false);
				TextView sectionHeader = (TextView)v.findViewById(R.id.sectionHeader);
				sectionHeader.setText(mCtx.getString(R.string.archived));
			} else {
				//Create List Item
				v = inflater.inflate(R.layout.dialog_content_decoration_item, parent, false);
				TextView titleView = (TextView)v.findViewById(R.id.titleView);
				TextView subtitleView = (TextView)v.findViewById(R.id.subtitleView);
	
				ContentDecoration contentDecoration = getItem(position);
				// The content is refreshed again before its title is read, because this row may be
				// drawn independently of loadData.
				mRepo.Contents.refresh(contentDecoration.getContent());
										
				//Set Title
				titleView.setText(contentDecoration.getContent().getTitle());
				
				//Set Subtitle, depending on the type
				if (mContentDecorationType.equalsIgnoreCase("B")) {
					// Bookmarks hide the subtitle. Notes show the annotation, falling back to the
					// decoration text when the annotation is null. Highlights and any other code
					// show the decoration text.
					subtitleView.setVisibility(View.GONE);
				} else if (mContentDecorationType.equalsIgnoreCase("N")){
					if(contentDecoration.getAnnotation()!=null)
						subtitleView.setText(contentDecoration.getAnnotation());
					else
						subtitleView.setText(contentDecoration.getDecorationText());
				}
				else {
					subtitleView.setText(contentDecoration.getDecorationText());
				}
			}
			return v;
		}
	}
	
	public String getContentDecorationType() {
		return mContentDecorationType;
	}
}
