/*
 * Shows a swipeable set of images as ViewPager pages, built either from a list of image URLs or
 * from bitmaps already in memory. With URLs, the constructor starts a background task whose
 * callback swaps in a new URL list, resets the bitmap cache to match and notifies the pager.
 * Because getItemPosition returns POSITION_NONE, every page is then rebuilt. instantiateItem draws
 * a page from the cache or starts a fetch that fills the cache. When a fragment with a live view
 * has been set through setFragment, a tap on a page opens its URL in a separate activity.
 */
package com.evremex.systems.rentcafe.resident.thompson.controls;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.WebViewFragment;

import java.util.ArrayList;

/**
 * This adapter handles loading a list of image URLs ensuring they are valid and then
 * rendering them as pages in a PagerAdapter
 */
public class ImageSwiperAdapter extends PagerAdapter {

    /**
     * Sets the page count; index i here matches index i in mImages.
     */
    private ArrayList<String> mImageUrls;
    /**
     * A null entry means the bitmap for that index is not loaded yet, so instantiateItem fetches
     * it.
     */
    private ArrayList<Bitmap> mImages;
    private String mContentDescription;
    /**
     * Only read when a page is built, so it must be set before pages are instantiated or those
     * pages get no click listener or content description.
     */
    private Fragment mFragment;

    /**
     * Constructor
     *
     * @param imageUrls the list of image urls
     */
    public ImageSwiperAdapter(ArrayList<String> imageUrls, String contentDescription) {

        mImageUrls = imageUrls;
        mImages = new ArrayList<Bitmap>();
        mContentDescription = contentDescription;

        // One null per URL keeps both lists the same length, so each first page build triggers a
        // fetch.
        for (String imageUrl : imageUrls) {
            mImages.add(null);
        }

        new Common.CheckImageFromUrlTask(mImageUrls, newImageUrls -> {
            mImageUrls = newImageUrls;
            // A new list object rather than a clear, so loads started against the old list fail
            // the identity check in instantiateItem and do not write into this one.
            mImages = new ArrayList<Bitmap>();
            for (String imageUrl : mImageUrls) {
                mImages.add(null);
            }
            // Together with POSITION_NONE this rebuilds every page against the new lists.
            notifyDataSetChanged();
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public ImageSwiperAdapter(ArrayList<Bitmap> images, String contentDescription, boolean defaultable) {

        mImageUrls = new ArrayList<String>();
        mImages = images;
        mContentDescription = contentDescription;

        // Empty strings keep getCount, which reads mImageUrls, equal to the number of bitmaps.
        for (Bitmap image : images) {
            mImageUrls.add("");
        }
    }

    public void setFragment(Fragment fragment) {
        mFragment = fragment;
    }

    //----------------------------------------------------------------------
    // ** PagerAdapter
    //----------------------------------------------------------------------
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the ImageView returned by instantiateItem, as isViewFromObject relies on.
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // A fresh view is made for each page; destroyed pages are not reused.
        ImageView imageView = new ImageView(container.getContext());

        try {
            // # set the image view properties
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // # set the image or get the image from the cache
            if (mImages.get(position) == null) {
                // Captures the list this load writes into, for the identity check in the listener.
                final ArrayList<Bitmap> images = mImages;
                Common.FetchImageFromUrlTask task = new Common.FetchImageFromUrlTask(mImageUrls.get(position), imageView);
                task.setCheckImageViewValidityUsingProperty(false);
                task.setPlaceholderImage(false);
                task.setImageLoadingListener(() -> {
                    // The list may have been replaced by the URL check while this load ran, so the
                    // bitmap is only cached when the list is still the one this load started with.
                    if (images == mImages && position >= 0 && position < mImages.size()) {
                        mImages.set(position, task.getLoadedImage());
                    }
                });
                // The thread pool lets several pages load in parallel rather than one after
                // another.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                imageView.setImageBitmap(mImages.get(position));
            }
        } catch (Exception ex) {
            // A failure is only logged; the view is still added so the pager still gets a page at
            // this position.
            Common.logException(ex);
        }

        // # set the content description if it was provided
        if (mContentDescription != null && mContentDescription.length() > 0 && mFragment != null && mFragment.getView() != null) {
            imageView.setContentDescription(mContentDescription);
        }

        container.addView(imageView);

        // With no fragment view, the page is shown but cannot be tapped.
        if (mFragment != null && mFragment.getView() != null) {
            // # add the click listener
            imageView.setOnClickListener((View v) -> {

                // # ensure we always launch a new WebViewFragment
                if (mFragment != null && mFragment.getView() != null && mFragment.getActivity() != null) {
                    Bundle webViewDataBundle = new Bundle();
                    // The URL of the tapped page, taken when the tap happens.
                    webViewDataBundle.putSerializable("bundle_key_url", mImageUrls.get(position));
                    webViewDataBundle.putSerializable("bundle_key_title", mFragment.getString(R.string.photos).toUpperCase());
                    webViewDataBundle.putBoolean("bundle_key_can_go_back", false);
                    webViewDataBundle.putBoolean("bundle_key_show_cancel", false);
                    webViewDataBundle.putBoolean("bundle_key_allow_zoom", true);
                    webViewDataBundle.putString("bundle_key_web_view_type", Common.WebViewType.General.name());

                    Bundle bundle = new Bundle();
                    bundle.putParcelable("bundle_key_start_fragment_with_args", webViewDataBundle);
                    bundle.putString("bundle_key_fragment_title", mFragment.getString(R.string.photos).toUpperCase());
                    // The activity is given the fragment class by canonical name, and
                    // webViewDataBundle becomes that fragment's arguments.
                    bundle.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());

                    Intent intent = new Intent(mFragment.getActivity(), BlankActivity.class);
                    intent.putExtras(bundle);
                    mFragment.getActivity().startActivity(intent);
                }
            });
        }

        return imageView;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    @Override
    public int getCount() {
        return mImageUrls.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Makes the pager treat each page as gone on notifyDataSetChanged, so all pages are
        // recreated from the current lists.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is its own view.
        return view == object;
    }
}
