/*
 * Shows a swipeable, zoomable gallery of photos that starts at a chosen page, and lets the user
 * delete photos flagged as new. newInstance stores the list and start index in the arguments, and
 * onCreate copies them into mPhotos and clamps the index. onCreateView builds a ViewPager whose
 * inner adapter reads mPhotos by position, so the fragment and the adapter share that one list. A
 * confirmed delete removes the current photo, passes the remaining list to the target fragment
 * through PhotoFragmentCallback, and then either leaves the screen when nothing is left or
 * rebuilds the pages. onResume sets the action bar for this screen and onDestroyView puts back the
 * close icon and the empty title.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.Photo;
import com.evremex.systems.rentcafe.resident.thompson.controls.photoview.PhotoViewAttacher;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.util.ArrayList;

public class PhotoFragment extends Fragment {
    public static final String FRAGMENT_NAME            = "bulletin_board_photo_fragment";

    /**
     * Argument keys written by newInstance and read back in onCreate, so the two must stay
     * matched.
     */
    public static final String BUNDLE_KEY_BULLETIN_BOARD_PHOTOS   = "bulletin_board_post";
    public static final String BUNDLE_KEY_PHOTO_INDEX             = "bulletin_board_photo_index";

    /**
     * Working list of photos: the adapter reads it by position and deletion changes it in place,
     * so the page count follows it after notifyDataSetChanged.
     */
    private final ArrayList<Photo>  mPhotos         = new ArrayList<>();
    /**
     * Start page, kept within 0..size-1 by onCreate, and 0 when the list is empty.
     */
    private int                     mPhotoIndex     = 0;
    /**
     * Both are set in onCreateView and stay null before it, which onPrepareOptionsMenu and the
     * delete handler check.
     */
    private ViewPager               mViewPager;
    private PhotoPagerAdapter       mPagerAdapter;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @param photos the photos to display
     * @param photoIndex index of the photo to display to start
     * @return A new instance of fragment PhotoFragment.
     */
    public static PhotoFragment newInstance(ArrayList<Photo> photos, int photoIndex) {
        // Stores the list and index under the two keys that onCreate reads back.
        final PhotoFragment fragment = new PhotoFragment();
        Bundle args = new Bundle();

        args.putSerializable(BUNDLE_KEY_BULLETIN_BOARD_PHOTOS, photos);
        args.putInt(BUNDLE_KEY_PHOTO_INDEX, photoIndex);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment; state
     * comes only from the arguments.
     */
    public PhotoFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so onCreateOptionsMenu and onPrepareOptionsMenu run and the delete action can
        // appear.
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            // Unchecked cast; yields null when the key is absent, which the size check below
            // handles.
            final ArrayList<Photo> photos = (ArrayList<Photo>) getArguments().getSerializable(BUNDLE_KEY_BULLETIN_BOARD_PHOTOS);

            mPhotoIndex = getArguments().getInt(BUNDLE_KEY_PHOTO_INDEX);

            // Clearing first keeps a repeated onCreate from adding the photos twice.
            mPhotos.clear();
            if ((photos != null) && (photos.size() > 0)) {
                mPhotos.addAll(photos);
            }
        }

        // Example: index 5 with 3 photos becomes 0; with an empty list any index becomes 0.
        if ((mPhotoIndex < 0) || (mPhotoIndex >= mPhotos.size())) {
            mPhotoIndex = 0;
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_property_bulletin_board_photo, container, false);

        final TabLayout tabLayout = rootView.findViewById(R.id.section_fragment_property_bulletin_board_photo_tab);
        // The tab strip is hidden for 0 or 1 photo, since there is nothing to switch between; with
        // 2 or more it shows.
        tabLayout.setVisibility( (mPhotos.size() < 2) ? TabLayout.GONE : TabLayout.VISIBLE );
        tabLayout.setSelectedTabIndicatorColor(ColorManager.getInstance().getColor(getActivity(), R.color.tertiary));

        mViewPager = rootView.findViewById(R.id.viewpager_fragment_property_bulletin_board_photo);
        mPagerAdapter = new PhotoPagerAdapter();
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
            }
        });
        // Repeats the range check, so an out-of-range index opens the first page.
        mViewPager.setCurrentItem((mPhotoIndex < 0 || mPhotoIndex >= mPhotos.size()) ? 0 : mPhotoIndex);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The back listener is only registered when the host is a CommonActivity; each back press
        // then asks the host to require back confirmation and returns true.
        if (getActivity() instanceof CommonActivity) {
            final CommonActivity activity = (CommonActivity) getActivity();

            activity.addOnBackPressedListener(() -> {
                activity.setNeedsBackConfirm(true);

                return true;
            });
        }
    }
    @Override
    public void onResume() {
        super.onResume();

        // Runs the inactivity check every time the screen comes back to the front.
        Common.checkUserInactivity(getActivity());

        final ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // A null indicator falls back to the theme's default up arrow while the gallery is
            // shown.
            actionBar.setHomeAsUpIndicator(null);
            actionBar.setTitle(getString(R.string.photos));
        }
    }

    @Override
    public void onDestroyView() {
        // Restores the close icon and the blank title when this view is torn down, before super
        // runs.
        final ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_action_close_light);
            actionBar.setTitle("");
        }

        super.onDestroyView();
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.delete, menu); // Inflate the menu; this adds items to the action bar if it is present.
    }
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides every menu item except delete, which shows only when the photo on the current page
        // reports isNew.
        for (int position=0; position < menu.size(); position++) {
            if (menu.getItem(position).getItemId() == R.id.action_delete) {
                boolean deleteActionVisible = false;

                if (mViewPager != null) {
                    // The pager's current item is used directly as the index into mPhotos.
                    deleteActionVisible = mPhotos.get(mViewPager.getCurrentItem()).isNew();
                }

                menu.getItem(position).setVisible(deleteActionVisible);

            } else {
                menu.getItem(position).setVisible(false);

            }
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {

            // OK performs the deletion in the first listener; cancel only dismisses the dialog.
            Common.createWarningDialog(getActivity(), "", getString(R.string.delete_photo_confirm), getString(android.R.string.ok), getString(android.R.string.cancel),

                    (dialogInterface, i) -> {
                        if ((mViewPager != null) && (mPagerAdapter != null)) {

                            // remove(int) shifts the later photos down by one, so the current page
                            // now holds the next photo.
                            mPhotos.remove(mViewPager.getCurrentItem());

                            // The target fragment receives the whole remaining list, not just the
                            // removed photo.
                            if ((getTargetFragment() != null) && (getTargetFragment() instanceof PhotoFragmentCallback)) {
                                ((PhotoFragmentCallback) (getTargetFragment())).onPhotoDeleted(mPhotos);
                            }

                            // Removing the last photo closes the gallery by popping the back
                            // stack; otherwise the pages are rebuilt.
                            if (mPhotos.size() == 0) {
                                getFragmentManager().popBackStack();

                            } else {
                                // Because getItemPosition returns POSITION_NONE, every page is
                                // recreated and the shifted photos show in their new places.
                                mPagerAdapter.notifyDataSetChanged();
                            }
                        }
                    },
                    (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                    }
            );

            // Consumes the delete item so it is not handled further.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Builds one ImageView page per entry of mPhotos, reading the fragment's list live rather than
     * a copy.
     */
    private class PhotoPagerAdapter extends PagerAdapter {
        PhotoPagerAdapter() {
            //
        }
        public CharSequence getPageTitle(int position) {
            // Page labels are 1-based: position 0 gives "1" and position 2 gives "3".
            return Integer.toString(position+ 1);
        }
        public int getCount() {
            return mPhotos.size();
        }
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the ViewPager destroy and recreate all pages on
            // notifyDataSetChanged, which the deletion relies on.
            return POSITION_NONE;
        }
        public View instantiateItem(ViewGroup parent, int position) {
            final Photo photo = mPhotos.get(position);
            // The target size comes from the parent's measured size, or 0 when there is no parent,
            // and is passed to the bitmap decoder.
            final int width = (parent != null) ? parent.getMeasuredWidth() : 0;
            final int height = (parent != null) ? parent.getMeasuredHeight() : 0;
            final ImageView view = new ImageView(getActivity());

            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setLayoutParams(new LinearLayout.LayoutParams(width, height));

            // An encoded string is decoded on the spot; otherwise the image is fetched from the
            // photo URL by a background task.
            if (photo.getEncodedPhotoString() != null) {
                try {
                    // A decode failure is only logged, and the page stays empty.
                    final Bitmap bitmap = Common.decodeBitmap(getActivity(), photo.getEncodedPhotoString(), width, height);

                    view.setImageBitmap(bitmap);

                } catch (Exception exception) {
                    Common.logException(exception);
                }

            } else {
                try {
                    Common.FetchImageFromUrlTask imageTask = new Common.FetchImageFromUrlTask(photo.getPhotoUrl(), view);
                    // Both options are set before execute so that the task uses them.
                    imageTask.setCheckImageViewValidityUsingProperty(false);
                    imageTask.setPlaceholderImage(false);
                    imageTask.execute();

                } catch (Exception exception) {
                    Common.logException(exception);

                }
            }

            if (parent != null) {
                // PagerAdapter requires instantiateItem to add the page to the container itself.
                parent.addView(view, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
            }

            // NOTE:
            // - Make the ImageView zoom-able
            {
                final PhotoViewAttacher photoViewAttacher = new PhotoViewAttacher(view);
            }

            // The ImageView itself is the key object; isViewFromObject compares by identity and
            // destroyItem removes it.
            return view;
        }
        public void destroyItem(ViewGroup parent, int position, Object object) {
            // The key object is the page view, so it can be removed directly.
            parent.removeView((View)object);
        }
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Implemented by the target fragment to receive the remaining photos after each deletion.
     */
    public interface PhotoFragmentCallback {
        void onPhotoDeleted(ArrayList<Photo> photos);
    }
}
