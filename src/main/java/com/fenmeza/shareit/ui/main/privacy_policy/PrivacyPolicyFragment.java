/*
 * Shows the app's privacy policy page in a WebView and hides the host activity's buttons while the
 * page's view exists. onAttach keeps the host, which must be a MainActivity, and onCreateView
 * inflates the layout and starts loading the page. onViewCreated hides the buttons and
 * onDestroyView shows them again, while onResume marks this screen as the host's current one.
 */
package com.fenmeza.shareit.ui.main.privacy_policy;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fenmeza.shareit.R;
import com.fenmeza.shareit.ui.main.MainActivity;

public class PrivacyPolicyFragment extends Fragment {

    private MainActivity mainActivity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mainActivity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_privacy_policy, container, false);

        WebView webView = root.findViewById(R.id.simpleWebView);
        // A plain WebViewClient makes links open inside this WebView instead of being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Turns off the overscroll effect at the page edges.
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        String url = "https://privacy-policy.example/transfer-app";
        webView.loadUrl(url);

        return root;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainActivity.setButtonsVisibility(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        mainActivity.setCurFragmentId(R.id.nav_privacy_policy);
        mainActivity.setTransferCardViews();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mainActivity.setButtonsVisibility(true);
    }



}
