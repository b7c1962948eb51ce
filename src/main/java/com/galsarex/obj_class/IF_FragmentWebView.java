package com.galsarex.obj_class;

import android.net.Uri;

/**
 * A screen holding an IpartWebView; the web view client hands it the address it opened.
 */
public interface IF_FragmentWebView {
	void setUri(Uri uri);
}
