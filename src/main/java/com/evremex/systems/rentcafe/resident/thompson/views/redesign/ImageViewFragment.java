/*
 * Shows a swipeable pager of images passed in through fragment arguments, either as bitmaps or as
 * URL strings, with one optional content description shared by all of them. onCreate copies
 * whichever of the three keys are present from the arguments into fields. onCreateView then builds
 * an ImageSwiperAdapter, preferring bitmaps when both lists are supplied. newInstance fills only
 * the URL list, so the bitmap and description keys are used only if a caller adds them to the
 * arguments itself.
 */
package com.evremex.systems.rentcafe.resident.thompson.views.redesign;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.controls.ImageSwiperAdapter;

import java.util.ArrayList;

public class ImageViewFragment extends Fragment {
    ///////////////////////// Public Constants /////////////////////////
    public static final String BUNDLE_KEY_IMAGE_URLS = "image_urls";
    public static final String BUNDLE_KEY_IMAGE_BITMAPS = "image_bitmaps";
    public static final String BUNDLE_KEY_CONTENT_DESC = "image_content_description";

    ///////////////////////// Private Members //////////////////////////
    private ArrayList<String> mImageUrls = new ArrayList<>();
    /**
     * Default empty lists keep the size checks in onCreateView from dereferencing null when an
     * argument key is absent.
     */
    private ArrayList<Bitmap> mImageBitmaps = new ArrayList<>();
    private String mContentDescription;

    private ImageSwiperAdapter mSwipeAdapter;

    ///////////////////////// Public Methods ///////////////////////////
    public static ImageViewFragment newInstance(ArrayList<String> imageUrls) {

        // Pass the list of image URLs to the fragment.
        Bundle bundle = new Bundle();
        // Stored as a Serializable, so onCreate reads it back with getSerializable.
        bundle.putSerializable(BUNDLE_KEY_IMAGE_URLS, imageUrls);

        ImageViewFragment fragment = new ImageViewFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            if (getArguments().containsKey(BUNDLE_KEY_IMAGE_URLS)) {
                mImageUrls = (ArrayList<String>) getArguments().getSerializable(BUNDLE_KEY_IMAGE_URLS);
            }
            if (getArguments().containsKey(BUNDLE_KEY_IMAGE_BITMAPS)) {
                mImageBitmaps = (ArrayList<Bitmap>) getArguments().getSerializable(BUNDLE_KEY_IMAGE_BITMAPS);
            }
            if (getArguments().containsKey(BUNDLE_KEY_CONTENT_DESC)) {
                mContentDescription = getArguments().getString(BUNDLE_KEY_CONTENT_DESC);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_image_view, container, false);

        // Bitmaps take priority over URLs. If both lists are empty, no adapter is created and the
        // pager is left without one.
        if (mImageBitmaps.size() > 0) {
            mSwipeAdapter = new ImageSwiperAdapter(mImageBitmaps, mContentDescription, false);
        } else if (mImageUrls.size() > 0){
            mSwipeAdapter = new ImageSwiperAdapter(mImageUrls, mContentDescription);
        }

        // Set the adapter to the image swiper.
        if (mSwipeAdapter != null) {
            ViewPager pager = view.findViewById(R.id.pager_fragment_image_view_content);
            pager.setAdapter(mSwipeAdapter);
        }

        return view;
    }
}
