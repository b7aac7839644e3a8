/*
 * Shows one photo full screen from its URL, with a spinner while it loads. newInstance puts the
 * URL in the arguments bundle, onCreate reads it back into url, and onCreateView hands it to the
 * shared ImageLoader. Because the URL lives in the arguments, the same bundle restores the page
 * when the framework recreates the fragment.
 */
package com.ralrolia.blinddate.screens.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ralrolia.blinddate.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * One full-screen photo of BDZoomActivity's pager; the photo's URL comes from the arguments bundle
 * so the page can be recreated by the framework.
 */
public class BDGalleryZoomFragment extends Fragment {

    private String url;

    /**
     * Pages must be built through this factory, because onCreate reads the "url" key written here
     * from the arguments.
     */
    public static Fragment newInstance(String url) {
        BDGalleryZoomFragment fragment = new BDGalleryZoomFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getArguments().getString("url");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery_zoom, container, false);
        final ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
        final ProgressBar img_user_loader = (ProgressBar) view.findViewById(R.id.img_user_loader);

        // The four loader callbacks drive the spinner. It becomes visible when loading starts and
        // goes away on failure, completion or cancellation, so it does not stay up once a load
        // ends.
        ImageLoader.getInstance().displayImage(url, imageView, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                img_user_loader.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                img_user_loader.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                img_user_loader.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                img_user_loader.setVisibility(View.GONE);
            }
        });
        return view;
    }
}
