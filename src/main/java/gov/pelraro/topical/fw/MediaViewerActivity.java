package gov.pelraro.topical.fw;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

import gov.pelraro.topical.fw.webviews.CDCMediaWebView;

/**
 * Shows one table or image, handed over encoded in the "encodedContent" extra, on the media
 * preview page.
 */
public class MediaViewerActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CDCMediaWebView mediaView = new CDCMediaWebView(this);
		setContentView(mediaView);
		// A missing extra reaches loadContent as null.
		mediaView.loadContent(getIntent().getStringExtra(Common.EXTRA_ENCODED_CONTENT));
	}
}
