/*
 * Shows the privacy page in a WebView under a header, with a back button that hides the keyboard
 * and pops this fragment off the back stack.
 */
package com.brilazo.tpm;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

public class WebView_Privacy extends Fragment implements View.OnClickListener {

	View view;
	MainActivity p;

    TextView txtHeader;
	ImageView btn_back;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.webview_privacy, container, false);
        p = (MainActivity)getActivity();

        WebView wv = (WebView) view.findViewById(R.id.webview);
        // The WebView loads a fixed web address each time the view is created.
        wv.loadUrl("http://vendor.example/privacy/");

        btn_back = (ImageView) view.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        txtHeader = (TextView) view.findViewById(R.id.txtHeader);
        txtHeader.setTypeface(p.getTipoMedium());

        return view;
    }


	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.btn_back:
				p.hideSoftKeyboard();
				// Pops the top back-stack entry, returning to the screen that opened this one.
				p.getSupportFragmentManager().popBackStack();
				break;
		}

	}



}
