/*
 * Runs a Lucene full-text query over an on-disk index and lists the matching stored Content items,
 * handing a tapped result's content URI and the original query to the host activity when it
 * implements SearchListener. onAttach builds an empty adapter, gets the database helper and a
 * Repo, then calls search with the query argument. search maps each hit's stored "uri" field to a
 * Content through the repo, keeps only those Common.isSearchable accepts, and changeList swaps in
 * a new adapter. onActivityCreated installs the current adapter and the click listener, and
 * onDetach releases the helper taken in onAttach.
 */
package gov.pelraro.topical.fw;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import gov.pelraro.topical.fw.contentupdate.ContentService;
import gov.pelraro.topical.fw.dal.DatabaseHelper;
import gov.pelraro.topical.fw.dal.Repo;
import gov.pelraro.topical.fw.models.Content;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class SearchFragment extends SherlockListFragment {
	
	/**
	 * Bundle key for the query; it is read in onAttach to search and again on each item click, so
	 * the query that found a result travels with it.
	 */
	public static final String ARG_QUERY = "q";
	
	private final static String TAG = "SearchActivity";
	private SearchRowAdapter listAdapter;
	private DatabaseHelper mHelper;
	private Repo repo;

	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The adapter exists before any search runs, so onActivityCreated always has one to
		// install even if search replaced it first.
		listAdapter = new SearchRowAdapter(getActivity().getBaseContext(), R.layout.search_row, Collections.<Content>emptyList());
		// Paired with releaseHelper in onDetach; the Repo built from this helper serves the URI
		// lookups inside search.
		mHelper = OpenHelperManager.getHelper(activity, DatabaseHelper.class);
		repo = new Repo(activity, mHelper);
		// getArguments() must be non-null here; a missing query string is passed on as the empty
		// string rather than null.
		String q = getArguments().getString(ARG_QUERY);
		if (q == null) {
			q = "";
		}
		search(q);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.search_activity, container, false);
	}
	
	
	@Override
	public void onDetach() {
		OpenHelperManager.releaseHelper();
		super.onDetach();
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ListView listView = getListView();
        // Installs whatever adapter search last left in listAdapter.
        setListAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FragmentActivity activity = getActivity();
				if (activity instanceof SearchListener) {
					// position indexes the adapter currently installed, which changeList replaces
					// on every search.
					Content content = listAdapter.getItem(position);
					if (content != null) {
						Uri uri = ContentService.createContentUri(activity, content);
						String searchQuery = getArguments().getString(ARG_QUERY);
						((SearchListener) activity).searchLinkClicked(uri, searchQuery);
					}
				}
			}
		});
        
	}
	
	/**
	 * Gets its result in one pass: parse, collect at most hitsPerPage top-scoring documents,
	 * resolve each to a Content, then close the searcher, reader and directory. A
	 * CorruptIndexException, IOException or ParseException is logged and turned into an empty
	 * list, so the shown list is replaced on failure as well as on success.
	 */
	public void search(String query) {
		try {
			
			Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_35);
			FSDirectory indexDir = FSDirectory.open(new File(Common.getSearchIndexDirectory(getActivity().getBaseContext())));
			// Terms without a field prefix are matched against the indexed field named content,
			// analysed with the same StandardAnalyzer settings.
			org.apache.lucene.search.Query q = new QueryParser(Version.LUCENE_35, "content", analyzer).parse(query);
			int hitsPerPage = 100;
			
			IndexReader reader = IndexReader.open(indexDir);
			IndexSearcher searcher = new IndexSearcher(reader);
			ArrayList<Content> list = new ArrayList<Content>();
			 try {
				  // The second argument tells the collector that documents arrive in increasing id
				  // order.
				  TopScoreDocCollector collector = TopScoreDocCollector.create(hitsPerPage, true);
				  searcher.search(q, collector);
				  ScoreDoc[] hits = collector.topDocs().scoreDocs;
				  for(int i=0;i<hits.length;i++) {
					    int docId = hits[i].doc;
					    Document d = searcher.doc(docId);
					    Log.i(TAG, "search got hit: " + d.get("uri") );
					    // The stored uri field links the index to the database; hits with no
					    // matching row, or that Common.isSearchable rejects, are dropped, so 100
					    // hits can yield fewer rows.
					    Uri uri = Uri.parse(d.get("uri"));
					    Content c = repo.Contents.getContentByUri(uri);
					    if (c != null && Common.isSearchable(getActivity(), c)) {
					    	list.add(c);
					    }
				  }
				} finally {      
				  // Closes the searcher even when a hit lookup throws; a searcher over a passed-in
				  // reader leaves it open, so the reader and the directory are closed too.
				  searcher.close();
				  reader.close();
				  indexDir.close();
				}
			// Reached only when the search and all the closes in the finally block succeed.
			changeList(list);
		} catch (CorruptIndexException ex) {
			Log.e(TAG, "Lucene index invalid", ex);
			changeList(Collections.<Content>emptyList());
		} 
		catch (IOException ex) {
			Log.e(TAG, "Lucene I/O error", ex);
			changeList(Collections.<Content>emptyList());
		} 
		catch (ParseException ex) {
			Log.e(TAG, "Lucene parser error", ex);
			changeList(Collections.<Content>emptyList());	
		}	
	}
	
	/**
	 * A new adapter is built instead of changing the old one, because the initial and error lists
	 * are the immutable Collections.emptyList().
	 */
	private void changeList(List<Content> list) {
		listAdapter = new SearchRowAdapter(getActivity().getBaseContext(), R.layout.search_row, list);
		setListAdapter(listAdapter);
	}
	
	private class SearchRowAdapter extends ArrayAdapter<Content> {
        /**
         * Holds the same list handed to the superclass so getItem and getView read it directly.
         */
        private List<Content> items;

        public SearchRowAdapter(Context context, int textViewResourceId,
				List<Content> objects) {
			super(context, textViewResourceId, objects);
			items = objects;
		}

		@Override
		public Content getItem(int index) {
			return items.get(index);
		}
        
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses a recycled row when the ListView offers one and inflates only when it does
			// not.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) SearchFragment.this.getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.search_row, null);
			}
			Content content = items.get(position);
			if (content != null) {
				// The title is set only when the row layout contains titleText.
				TextView tt = (TextView) v.findViewById(R.id.titleText);
				if (tt != null) {
					tt.setText(content.getTitle());
				}
			}
			return v;
		}
	}
}
