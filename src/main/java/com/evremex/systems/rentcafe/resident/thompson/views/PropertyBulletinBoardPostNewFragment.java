/*
 * Lets a resident write a new bulletin board post or edit an existing one, pick an optional
 * category, attach up to ten photos from the camera or the photo album, and submit it through a
 * web service. Everything the user enters goes into mEditedPost, whose photos are kept as base64
 * strings produced by background encode tasks. When state is saved, those strings move to temp
 * files, and restorePhotos reads them back in onResume. Submitting runs BulletinBoardPostSetTask;
 * on success a confirmation dialog refreshes the target fragment and pops this page. While shown,
 * the page hides the host activity's bottom bar and pager and listens for its web service events.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.BulletinBoardPost;
import com.evremex.systems.rentcafe.resident.thompson.classes.Photo;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormControl;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.webservices.BulletinBoardPostSetWs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements the photo viewer callback so deletions made in PhotoFragment come back here, and the
 * web service listener so a later bulletin board reload can close this page.
 */
public class PropertyBulletinBoardPostNewFragment extends Fragment implements PhotoFragment.PhotoFragmentCallback, CommonActivity.WebServiceListener {
    /**
     * Argument key for the category map, whose keys are category ids and whose values are display
     * names.
     */
    static final String BUNDLE_KEY_CATEGORIES = "bundle_key_bulletin_board_categories";
    static final String BUNDLE_KEY_EDITED_POST = "bundle_key_edited_bulletin_board_post";
    /**
     * Saved-state key for the camera output path, so onActivityResult can still find the captured
     * file if the fragment is rebuilt while the camera app is open.
     */
    static final String BUNDLE_KEY_PHOTO_PATH = "bundle_key_bulletin_board_photo_path";

    private FormEditText mMessageText = null;
    private Button mAddImageBtn = null;
    private LinearLayout mPhotoContainer = null;
    private IconActionDropDown mCategoryDropDown = null;
    /**
     * Absolute path of the file the camera writes into; null until the first capture and reset to
     * an empty string at the start of each takePhotos call.
     */
    private String mPhotoPath = null;

    /**
     * Latest submit task; a new submit cancels the previous one, and onStop cancels it too.
     */
    private BulletinBoardPostSetTask mNewPostTask = null;

    /**
     * The post being built or edited, non-null once onCreate finishes; a post id above zero means
     * an existing post is being edited, which hides all photo controls.
     */
    private BulletinBoardPost mEditedPost = null;
    /**
     * Category id to display name; when null or empty the category drop-down stays hidden.
     */
    private HashMap<String, String> mCategories = null;

    /**
     * Fragments need a public no-argument constructor so the framework can rebuild them, which is
     * why inputs travel in the arguments bundle instead.
     */
    public PropertyBulletinBoardPostNewFragment() {
    }

    // post to edit, or null when creating a new post, and optional post categories
    public static PropertyBulletinBoardPostNewFragment newInstance(BulletinBoardPost editedPost, HashMap<String, String> categories) {
        PropertyBulletinBoardPostNewFragment fragment = new PropertyBulletinBoardPostNewFragment();

        Bundle args = new Bundle();
        // Null values are allowed for both keys; onCreate treats a missing post as a new one and a
        // missing map as no categories.
        args.putSerializable(BUNDLE_KEY_EDITED_POST, editedPost);
        args.putSerializable(BUNDLE_KEY_CATEGORIES, categories);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Required so that onPrepareOptionsMenu and onOptionsItemSelected get called for this
        // fragment.
        setHasOptionsMenu(true);

        // Start from an empty post so later code has something to fill even when no post was
        // passed.
        mEditedPost = new BulletinBoardPost();

        // get incoming arguments
        if (getArguments() != null) {
            // Arguments are read first and saved state second, so a rebuilt fragment keeps the
            // user's unsent edits instead of reverting to the post it was opened with.
            if (getArguments().containsKey(BUNDLE_KEY_EDITED_POST) && getArguments().getSerializable(BUNDLE_KEY_EDITED_POST) != null) {
                try {
                    mEditedPost = (BulletinBoardPost) getArguments().getSerializable(BUNDLE_KEY_EDITED_POST);
                } catch (Exception ex) {
                    Common.logException(ex);
                }
            }

            if (getArguments().getSerializable(BUNDLE_KEY_CATEGORIES) != null) {
                try {
                    // Unchecked cast; a failure is only logged and leaves mCategories null, which
                    // hides the category control.
                    mCategories = (HashMap<String, String>)getArguments().getSerializable(BUNDLE_KEY_CATEGORIES);
                } catch (Exception ex) {
                    Common.logException(ex);
                }
            }
        }

        // restore saved instance data
        if (savedInstanceState != null) {
            if (savedInstanceState.getString(BUNDLE_KEY_PHOTO_PATH) != null) {
                try {
                    mPhotoPath = savedInstanceState.getString(BUNDLE_KEY_PHOTO_PATH);
                    savedInstanceState.remove(BUNDLE_KEY_PHOTO_PATH);
                } catch (Exception ex) {
                    Common.logException(ex);
                }
            }

            // The saved post still lists its photos, but their encoded strings were moved to temp
            // files in onSaveInstanceState; restorePhotos reloads them when the page resumes.
            if (savedInstanceState.getSerializable(BUNDLE_KEY_EDITED_POST) != null) {
                try {
                    mEditedPost = (BulletinBoardPost)savedInstanceState.getSerializable(BUNDLE_KEY_EDITED_POST);
                    savedInstanceState.remove(BUNDLE_KEY_EDITED_POST);
                } catch (Exception ex) {
                    Common.logException(ex);
                }
            }
        }

        // Guarantees a non-null post for every later lifecycle method and callback.
        if (mEditedPost == null) {
            mEditedPost = new BulletinBoardPost();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_property_bulletin_board_new_post, container, false);

        // Bottom bar hiding, back handling and listener registration happen only when hosted by
        // CommonActivity; in any other host these steps are skipped.
        if (getActivity() instanceof CommonActivity) {
            final CommonActivity addActivity = (CommonActivity) getActivity();

            // hide bottom menu
            addActivity.getBottomMenuBar().setVisibility(View.GONE);
            addActivity.setViewPagerVisibility(View.GONE);

            // add BackPressed listener to restore bottom menu when leaving this page
            addActivity.addOnBackPressedListener(() -> {
                addActivity.getBottomMenuBar().setVisibility(View.VISIBLE);
                addActivity.setViewPagerVisibility(View.VISIBLE);
                addActivity.removeWebserviceListener(this);
                return true;
            });

            // Registration lets onDataLoaded close this page once bulletin board data reloads.
            addActivity.addWebServiceListener(this);
        }

        // get/refresh resident/unit profile
        Common.getResidentProfile(getActivity());

        // build categories if they were passed in and there are any categories
        final boolean showCategories = mCategories != null && mCategories.size() > 0;

        // build categories drop-down...
        final ArrayList<String> options = new ArrayList<>();
        if (mCategories != null) {
            // Only names are shown, in the map's iteration order, so the list is not sorted; null
            // or empty names are skipped.
            for (String key : mCategories.keySet()) {
                String value = mCategories.get(key);

                if (value != null && value.length() > 0) {
                    options.add(value);
                }
            }
        }

        if (options.size() > 0) {
            // A leading blank option lets the user clear the category; for example
            // {"7":"Events","9":"Sales"} becomes ["", "Events", "Sales"] with the named entries in
            // map order, and picking "" clears both id and name.
            options.add(0, "");
        }

        mCategoryDropDown = view.findViewById(R.id.dd_fragment_property_bulletin_board_new_post_category);
        mCategoryDropDown.setVisibility(showCategories ? View.VISIBLE : View.GONE);
        mCategoryDropDown.setTitle(getString(R.string.category));
        mCategoryDropDown.setText(mEditedPost.getCategoryName());
        // Preselects the post's current category so an edited post opens with its saved choice.
        mCategoryDropDown.selectOption(mEditedPost.getCategoryName());
        mCategoryDropDown.setOptions(options);
        mCategoryDropDown.setShowSearchBar(true);
        // Maps the chosen display name back to its id by a case-insensitive comparison; if two ids
        // share a name, the first one met in map order wins.
        mCategoryDropDown.setOnOptionSelectedListener((control, type, pos) -> {
            // Ignores selections that arrive after the view is destroyed or with no option text.
            if (getView() == null || type == null) {
                return;
            }

            try {
                if (type.trim().length() == 0) {
                    mEditedPost.setCategoryId("");
                    mEditedPost.setCategoryName("");
                    return;
                }

                // mCategories is non-null here, because options only exist when the map supplied
                // them.
                for (String key : mCategories.keySet()) {
                    String value = mCategories.get(key);

                    if (value != null && value.compareToIgnoreCase(type) == 0) {
                        mEditedPost.setCategoryId(key);
                        mEditedPost.setCategoryName(value);
                        return;
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        });

        mCategoryDropDown.setEnabled(true);
        mCategoryDropDown.setValidationMode(FormControl.VALIDATE_NEVER);

        mPhotoContainer = view.findViewById(R.id.container_fragment_bulletin_board_new_post_photos);
        // Photos can only be attached to new posts, so the thumbnail strip is hidden when editing.
        mPhotoContainer.setVisibility(mEditedPost.getPostId() > 0 ? View.GONE : View.VISIBLE);

        // Count label shown only when the resident profile allows bulletin board images.
        view.findViewById(R.id.lbl_fragment_bulletin_board_new_post_count).setVisibility(Common.getResidentProfile(getActivity()).canUploadBulletinBoardImage() ? View.VISIBLE: View.GONE);

        // set up control for entering post message
        mMessageText = view.findViewById(R.id.fet_fragment_bulletin_board_new_post_message);
        mMessageText.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_DURING_INPUT | FormControl.VALIDATE_ON_SUBMIT);
        // The message must contain at least one non-whitespace character; for example "   " fails
        // and shows the invalid-message error, while a valid entry clears the error with an empty
        // string.
        mMessageText.addValidationRule((control) -> {
            boolean isValid = mMessageText.getValue() != null && mMessageText.getValue().trim().length() > 0;
            mMessageText.getTextLayout().setError((isValid ? "" : getString(R.string.invalid_message)));
            return isValid;
        });
        // The listener is left empty; the error shown by the validation rule is all the feedback
        // given.
        mMessageText.addOnValidateListener((control) -> {
            // do nothing, just show visual error
        });

        // With the Done action the keyboard closes instead of moving focus; the raw input type
        // changes the keyboard only.
        mMessageText.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        mMessageText.getEditText().setRawInputType(InputType.TYPE_CLASS_TEXT);
        mMessageText.getEditText().setText(mEditedPost.getMessage());

        // wire up button for submitting post
        Button submitBtn = view.findViewById(R.id.btn_fragment_bulletin_board_new_post_submit);
        // mutate() gives this button its own drawable, so the tint does not spread to other views
        // sharing the same background.
        submitBtn.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        submitBtn.setEnabled(true);
        submitBtn.setOnClickListener((View v) -> {
            // Submits only when the message passes validation and, with categories shown, the
            // drop-down does too; the text is copied into the post right before the task starts so
            // the latest input is sent.
            if (mMessageText.validate() && (!showCategories || mCategoryDropDown.validate())) {
                mEditedPost.setMessage(mMessageText.getValue());

                // Cancelling the earlier task keeps a second tap from running two submissions side
                // by side.
                if (mNewPostTask != null) {
                    mNewPostTask.cancel(true);
                }

                mNewPostTask = new BulletinBoardPostSetTask();
                // The thread pool executor runs this alongside other AsyncTasks rather than
                // queueing it behind them on the default serial executor.
                mNewPostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // wire up button for adding images
        final IconActionDropDown addPhotoDropDown = new IconActionDropDown(getContext());
        addPhotoDropDown.setTitle(getString(R.string.photos));
        addPhotoDropDown.setOptions(new ArrayList<>(Arrays.asList(getString(R.string.camera), getString(R.string.album))));
        addPhotoDropDown.setOnOptionSelectedListener((control, type, pos) -> {
            if (pos == 0) {
                // use camera to capture image
                try {
                    final PackageManager packageManager = getActivity().getPackageManager();
                    // Checks in order: a camera exists, the ten-photo limit is not reached, and
                    // camera permission is granted; when it is missing, onRequestPermissionsResult
                    // calls takePhotos once the user grants it.
                    if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                        Snackbar.make(view, getString(R.string.camera_unavailable), Snackbar.LENGTH_LONG).show();
                    } else if (mEditedPost.getPhotos().size() >= 10) {
                        Snackbar.make(view, getString(R.string.photos_max, 10), Snackbar.LENGTH_LONG).show();
                    } else {
                        // Camera exists? Then proceed and create a new intent
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            // camera permission not granted
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, Common.PERMISSION_REQUEST_CODE_CAMERA);
                        } else {
                            takePhotos();
                        }
                    }
                } catch (Exception ex) {
                    Common.logException(ex);

                    Snackbar.make(view, getString(R.string.err_msg_general) + " (501)", Snackbar.LENGTH_LONG).show();
                }
            } else if (pos == 1) {
                // get image from local device
                if (mEditedPost.getPhotos().size() < 10) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.photos)), Common.INTENT_REQUEST_CODE_PHOTO_ALBUM);
                }
                else {
                    // At the limit an indefinite message stays until the user taps OK.
                    Snackbar snackbar = Snackbar.make(view, getString(R.string.photos_max, 10), Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction(getString(android.R.string.ok), (View v) -> snackbar.dismiss());
                    snackbar.show();
                }
            }
        });

        mAddImageBtn = view.findViewById(R.id.btn_fragment_bulletin_board_new_post_add_image);
        mAddImageBtn.setOnClickListener((View v) -> {
            addPhotoDropDown.showOptionsDialog();
        });
        // The add button appears only for new posts when the profile allows image upload.
        mAddImageBtn.setVisibility(Common.getResidentProfile(getActivity()).canUploadBulletinBoardImage() && mEditedPost.getPostId() <= 0 ? View.VISIBLE : View.GONE);

        // This later call decides the count label's visibility: shown for new posts and hidden
        // when editing, whatever the upload setting was above.
        view.findViewById(R.id.lbl_fragment_bulletin_board_new_post_count).setVisibility(mEditedPost.getPostId() > 0 ? View.GONE: View.VISIBLE);

        // set Content Description for Accessibility QA purposes
        if (Common.IS_QA) {
            mMessageText.getEditText().setContentDescription(getString(R.string.acc_id_bulletin_board_new_message));
            submitBtn.setContentDescription(getString(R.string.acc_id_submit));
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // log page view event
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Property.name());
    }

    @Override
    public void onResume() {
        super.onResume();

        // check inactivity timeout
        Common.checkUserInactivity(getActivity());

        Common.setCustomTitle(getActivity(), getString(R.string.property_bb_new));

        // Reloads photos from temp files and redraws thumbnails each time the page comes back into
        // view.
        restorePhotos();
    }

    @Override
    public void onStop() {
        // cancel running tasks
        try {
            // Cancelling here means onCancelled runs instead of onPostExecute, so the progress
            // dialog is hidden and no success dialog opens on a stopped page.
            if (mNewPostTask != null) {
                mNewPostTask.cancel(true);
            }
        }
        catch(Exception ex) {
            Common.logException(ex);
        }

        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // save encoded photo strings to temp files to keep them out of the saved state
        for (int i = 0; i < mEditedPost.getPhotos().size(); i++) {
            Photo photo = mEditedPost.getPhotos().get(i);

            if (photo.getEncodedPhotoString() != null && photo.getEncodedPhotoString().length() > 0) {
                // save to temp file
                photo.setPhotoFilePath(Common.saveEncodedBitmapToTempFile(getActivity(), photo.getEncodedPhotoString(), Integer.toString(i)));
                photo.setEncodedPhotoString("");
            }
        }

        outState.putSerializable(BUNDLE_KEY_EDITED_POST, mEditedPost);
        // The camera path is saved with the post so a capture still pending can be found after the
        // fragment is rebuilt.
        outState.putString(BUNDLE_KEY_PHOTO_PATH, mPhotoPath);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // hide all menus
        for (int i = 0; i < menu.size(); i++) {
            // Hides every menu item except action_hidden.
            menu.getItem(i).setVisible(menu.getItem(i).getItemId() == R.id.action_hidden);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like back, which also runs the back listener that restores the
        // bottom bar.
        if (item.getItemId() == android.R.id.home) {
            // navigate back
            getActivity().onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is processed; a cancelled pick is silent, and any other result code shows
        // error 500.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Common.INTENT_REQUEST_CODE_PHOTO_ALBUM) {
                InputStream stream = null;

                try {
                    stream = getActivity().getContentResolver().openInputStream(data.getData());

                    Bitmap bitmap;

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // First pass reads only the image bounds without allocating pixels, so the
                    // sample size can be computed; that read uses up the stream, so a fresh one is
                    // opened for the real decode.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(stream, null, options);
                    stream.close();
                    stream = getActivity().getContentResolver().openInputStream(data.getData());
                    options.inJustDecodeBounds = false;

                    try {
                        // Downsamples so the decoded image is bounded near 1024 by 1024 pixels.
                        options.inSampleSize = Common.calculateInSampleSize(options, 1024, 1024);

                        bitmap = BitmapFactory.decodeStream(stream, null, options);
                    } catch (OutOfMemoryError | Exception oome1) {
                        // retry with a smaller sample size
                        try {
                            // On memory or decode failure it retries with a 512 by 512 target,
                            // reopening the stream because the failed decode consumed it; a second
                            // failure shows error 503 and stops.
                            options.inSampleSize = Common.calculateInSampleSize(options, 512, 512);
                            options.inJustDecodeBounds = false;
                            stream.close();
                            stream = getActivity().getContentResolver().openInputStream(data.getData());

                            bitmap = BitmapFactory.decodeStream(stream, null, options);
                        } catch (OutOfMemoryError oome2) {
                            Common.logException(oome2);

                            if(getView() != null) {
                                Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 503", Snackbar.LENGTH_LONG).show();
                            }

                            return;
                        } catch (Exception ex2) {
                            Common.logException(ex2);

                            if(getView() != null) {
                                Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 503", Snackbar.LENGTH_LONG).show();
                            }

                            return;
                        }
                    }

                    // The bitmap is turned into base64 on a background thread, and that task adds
                    // the photo when it finishes.
                    new BulletinBoardPhotoEncodeFromBitmapTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bitmap);
                } catch (FileNotFoundException ex1) {
                    Common.logException(ex1);

                    if(getView() != null) {
                        Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 504", Snackbar.LENGTH_LONG).show();
                    }
                } catch (OutOfMemoryError ex2) {
                    Common.logException(ex2);

                    if(getView() != null) {
                        Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 503", Snackbar.LENGTH_LONG).show();
                    }
                } catch (Exception ex3) {
                    Common.logException(ex3);

                    if(getView() != null) {
                        Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 503", Snackbar.LENGTH_LONG).show();
                    }
                } finally {
                    // Closes whichever stream is open at the end, including a reopened one.
                    try {
                        if(stream != null) {
                            stream.close();
                        }
                    } catch(Exception ex) {
                        Common.logException(ex);
                    }
                }
            }
            else if (requestCode == Common.INTENT_REQUEST_CODE_PHOTO_CAMERA) {
                try {
                    // The camera already wrote its image to mPhotoPath; encoding that file runs in
                    // the background and adds the photo when done.
                    new BulletinBoardPhotoEncodeFromFileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPhotoPath);
                } catch (OutOfMemoryError oome) {
                    Common.logException(oome);

                    if(getView() != null) {
                        Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 502", Snackbar.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    Common.logException(ex);

                    if(getView() != null) {
                        Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 501", Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        } else if (resultCode != Activity.RESULT_CANCELED){
            if (getView() != null) {
                Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 500", Snackbar.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only one permission is ever requested with this code, so only the first result is
        // checked; a denial is silent.
        if (requestCode == Common.PERMISSION_REQUEST_CODE_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePhotos();
        }
    }

    @Override
    public void onPhotoDeleted(ArrayList<Photo> photos) {
        // remove from edited post
        mEditedPost.setPhotos(photos);

        // have to manually refresh the view
        onPhotosUpdated();
    }

    @Override
    public void onDataLoaded(Bundle b) {
        // Events arriving after the view is destroyed are ignored.
        if (getView() == null) {
            return;
        }

        // pop this page off the stack once bulletin board data is reloaded
        if (b.containsKey("type") && b.containsKey("isFirstLoad") && b.getString("type").equals("BulletinBoard") && !b.getBoolean("isFirstLoad")) {
            // Closes the page when a bulletin board reload that is not the first load arrives from
            // the host activity.
            getActivity().onBackPressed();
        }
    }

    /**
     * Rebuilds the photo area from mEditedPost: the count label, for example "3/10" for three
     * photos, a thumbnail for each photo, and the add button's visibility.
     */
    private void onPhotosUpdated() {
        // call to refresh newly added photo
        if (getView() == null) {
            return;
        }

        int newPhotoCount = mEditedPost != null && mEditedPost.getPhotos() != null ? mEditedPost.getPhotos().size() : 0;
        ((TextView)getView().findViewById(R.id.lbl_fragment_bulletin_board_new_post_count)).setText(String.format(Locale.US, "%d/%d", newPhotoCount, 10));

        // add thumbnail images of all photos to be uploaded with the post
        mPhotoContainer.removeAllViews();

        // image dimensions
        int imageSize = (int) getResources().getDimension(R.dimen.button_height_2_extra_large);

        // Every thumbnail is created again on each call, because the container was cleared above.
        for (int i = 0; i < newPhotoCount; i++) {
            Photo photo = mEditedPost.getPhotos().get(i);
            ImageView imageView = new ImageView(getActivity());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize));
            imageView.setContentDescription(getString(R.string.property_bb_photo));
            final int margin = getResources().getDimensionPixelSize(R.dimen.tile_home_padding);
            ((LinearLayout.LayoutParams)imageView.getLayoutParams()).setMargins(0, margin, margin, margin);

            // A final copy of the loop index for the click handler, so each thumbnail opens the
            // viewer at its own photo.
            final int photoIndex = i;
            imageView.setOnClickListener((View v) -> {
                PhotoFragment fragment = PhotoFragment.newInstance(mEditedPost.getPhotos(), photoIndex);

                // Making this fragment the target lets PhotoFragment call onPhotoDeleted here.
                fragment.setTargetFragment(PropertyBulletinBoardPostNewFragment.this, 0);

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // The viewer replaces this page in the shared content container and is put on the
                // back stack, so back returns here and onResume redraws the photos.
                transaction.replace(R.id.container_activity_common_content, fragment, "bulletin_board_photo_fragment");
                transaction.addToBackStack("bulletin_board_photo_fragment");
                transaction.commit();
            });

            try {
                // Decodes the base64 string to thumbnail size; on failure the error is logged and
                // the image view is still added, without a picture.
                imageView.setImageBitmap(Common.decodeBitmap(getActivity(), photo.getEncodedPhotoString(), imageSize, imageSize));
            } catch (Exception ex) {
                Common.logException(ex);
            }

            mPhotoContainer.addView(imageView);
        }

        // The add button hides when upload is not allowed, when ten or more photos are attached,
        // or when an existing post is being edited.
        mAddImageBtn.setVisibility(!Common.getResidentProfile(getActivity()).canUploadBulletinBoardImage() || mEditedPost.getPhotos().size() >= 10 || mEditedPost.getPostId() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Reads back only photos that have a temp file path but no encoded string, so photos still in
     * memory are not read again; it always ends by redrawing the photo area.
     */
    private void restorePhotos() {
        // restore photos from temp files, if necessary
        for (Photo photo : mEditedPost.getPhotos()) {
            if (photo.getPhotoFilePath() != null && photo.getPhotoFilePath().length() > 0 && (photo.getEncodedPhotoString() == null || photo.getEncodedPhotoString().length() == 0)) {
                photo.setEncodedPhotoString(Common.readEncodedBitmapFromTempFile(getActivity(), photo.getPhotoFilePath()));
            }
        }

        onPhotosUpdated();
    }

    /**
     * Creates a unique JPEG temp file in the app's external pictures folder, shares it with the
     * camera app through a FileProvider Uri, and starts the capture; the prefix carries a
     * timestamp and createTempFile adds extra characters for uniqueness.
     */
    private void takePhotos() {
        // reset previous photo path, if set
        mPhotoPath = "";

        File photoFile = null;
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String imageFileName = "ResidentBulletinBoardPhoto_" + timeStamp + "_";
            File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            photoFile = File.createTempFile(imageFileName, ".jpg", storageDir);
        } catch (Exception ex) {
            Common.logException(ex);

            if(getView() != null) {
                Snackbar.make(getView(), getString(R.string.err_msg_general) + " (501)", Snackbar.LENGTH_LONG).show();
            }
        }

        if (photoFile != null) {
            mPhotoPath = photoFile.getAbsolutePath();
            // The authority is built from the package name plus ".provider".
            Uri photoURI = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", photoFile);
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cameraIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(cameraIntent, Common.INTENT_REQUEST_CODE_PHOTO_CAMERA);
        } else {
            if(getView() != null) {
                Snackbar.make(getView(), getString(R.string.err_msg_general) + " Error Code: 501", Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends mEditedPost to the web service in the background; errors are stored on the web service
     * object and the task cancels itself, so onCancelled shows them instead of onPostExecute.
     */
    private class BulletinBoardPostSetTask extends AsyncTask<Void, Void, Void> {
        /**
         * One web service object per task, so each run carries its own error state into the
         * callbacks.
         */
        private final BulletinBoardPostSetWs mWebService = new BulletinBoardPostSetWs();

        @Override
        protected void onPreExecute() {
            if (getActivity() instanceof CommonActivity) {
                ((CommonActivity) getActivity()).showProgressDialog(false);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Reads mEditedPost from a background thread; the post must not be changed while
                // this runs.
                mWebService.setBulletinBoardPost(getActivity(), mEditedPost);
            } catch (RentCafeResidentException rce) {
                // The server message is kept so onCancelled can show it in a dialog.
                mWebService.setErrorMessage(rce.getMessage());
                this.cancel(true);
            } catch (RentCafeCertificateException rcce) {
                // A certificate failure sets only an error code, so onCancelled falls back to the
                // generic message unless a message was also set.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                this.cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                Common.hideProgressDialog(getActivity());

                // A timeout error code forces logout before any success or error message is
                // considered.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    // force logout
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    // An empty error message counts as success and is logged as an analytics
                    // event.
                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.PropertyBulletinBoardPostCreated.name());

                    // show confirmation dialog
                    if (getActivity() instanceof CommonActivity) {
                        Common.showConfirmationDialog(getContext(), new SpannableString(getString(R.string.property_bb_saved)), "", null, true, null, null, getString(R.string.done).toUpperCase(), (control) -> {
                            // The listener is removed before the target refreshes, so that refresh
                            // cannot also trigger onDataLoaded's back press and close a second
                            // page.
                            if (getTargetFragment() != null && getTargetFragment() instanceof CommonActivity.WebserviceActor) {
                                // refresh web service data on prior page before returning
                                if (getActivity() instanceof CommonActivity) {
                                    ((CommonActivity) getActivity()).removeWebserviceListener(PropertyBulletinBoardPostNewFragment.this);
                                }
                                ((CommonActivity.WebserviceActor) getTargetFragment()).refreshWebData();
                            }

                            // close page
                            if (getActivity() != null) {
                                // Closing the page goes through back handling, which also restores
                                // the bottom bar and pager.
                                getActivity().onBackPressed();
                            }
                        });
                    }
                } else if(!isDetached()) {
                    // A non-empty error message is shown in a dialog while the fragment is still
                    // attached.
                    Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                }
            } catch (Exception ex) {
                Common.logException(ex);

                try {
                    // The fallback message is shown only while the fragment still has a view and
                    // is added.
                    if (getView() != null && isAdded()) {
                        Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                    }
                } catch (Exception exInner) {
                    Common.logException(exInner);
                }
            }
        }

        @Override
        protected void onCancelled() {
            try {
                Common.hideProgressDialog(getActivity());

                if (getView() != null && isAdded()) {
                    if (mWebService.getErrorMessage() != null && mWebService.getErrorMessage().length() > 0) {
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                    } else {
                        Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * Converts a picked album image into a base64 string off the main thread; an empty result
     * means nothing is added.
     */
    private class BulletinBoardPhotoEncodeFromBitmapTask extends AsyncTask<Bitmap, Void, String> {
        @Override
        protected void onPreExecute() {
            if (getActivity() instanceof CommonActivity) {
                ((CommonActivity) getActivity()).showProgressDialog(false);
            }
        }

        @Override
        protected String doInBackground(Bitmap... params) {
            String encodedBase64 = "";

            try {
                if(params != null && params.length > 0){
                    // The encoded result is bounded by 1024 by 1024, matching the decode target
                    // used before.
                    encodedBase64 = Common.bitmapToBase64String(params[0], 1024, 1024);
                }
            } catch (Throwable t) {
                Common.logException(t);

                // Any failure, including running out of memory, is logged and cancels the task, so
                // onCancelled only hides the progress dialog and no photo is added.
                this.cancel(true);
            }

            return encodedBase64;
        }

        @Override
        protected void onPostExecute(String encodedBase64) {
            try {
                Common.hideProgressDialog(getActivity());

                if(encodedBase64 != null && encodedBase64.length() > 0)  {
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                    // The current count comes before the add, so the first photo uses 0 in its
                    // name.
                    String radomFilename = "ResidentAndroid" + mEditedPost.getPhotos().size() + "_" + timeStamp + ".jpg";

                    Photo photo = new Photo();
                    photo.setIsNew(true);
                    photo.setPhotoFileName(radomFilename);
                    photo.setEncodedPhotoString(encodedBase64);
                    // The photo is added before the redraw, so the new thumbnail and count show
                    // right away.
                    mEditedPost.getPhotos().add(photo);
                }

                onPhotosUpdated();
            } catch (Throwable t) {
                Common.logException(t);

                if(getView() != null) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation only hides the progress dialog; the user gets no message.
            Common.hideProgressDialog(getActivity());
        }
    }

    /**
     * Same flow as the album task, but reads the camera's file at the given path instead of a
     * bitmap.
     */
    private class BulletinBoardPhotoEncodeFromFileTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            if (getActivity() instanceof CommonActivity) {
                ((CommonActivity) getActivity()).showProgressDialog(false);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String encodedBase64 = "";

            try {
                if(params.length > 0){
                    // An empty params array leaves the result empty, so no photo is added.
                    encodedBase64 = Common.imageFileToBase64String(params[0], 1024, 1024);
                }
            } catch (Throwable t) {
                Common.logException(t);

                // A failure is logged and cancels the task, so only onCancelled runs.
                this.cancel(true);
            }

            return encodedBase64;
        }

        @Override
        protected void onPostExecute(String encodedBase64) {
            try {
                Common.hideProgressDialog(getActivity());

                if (encodedBase64 != null && encodedBase64.length() > 0) {
                    Photo photo = new Photo();

                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                    // Like the album task, this adds a photo only when encoding returned data. The
                    // name uses the count and timestamp, for example
                    // "ResidentAndroid_0_20240101_120000.jpg".
                    String radomFilename = "ResidentAndroid_" + mEditedPost.getPhotos().size() + "_" + timeStamp + ".jpg";

                    photo.setIsNew(true);
                    photo.setPhotoFileName(radomFilename);
                    photo.setEncodedPhotoString(encodedBase64);
                    mEditedPost.getPhotos().add(photo);
                }

                onPhotosUpdated();
            } catch (Exception t) {
                Common.logException(t);

                if(getView() != null) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Hides the progress dialog only; no photo is added and no message is shown.
            Common.hideProgressDialog(getActivity());
        }
    }
}
