/*
 * Shows one header of an inspection form as an expandable list of detail rows, where each item is
 * answered pass/yes, fail/no or N/A and can carry a note and up to five photos. The whole form
 * lives in mInspectionForm; every edit goes through saveInspectionForm, which hands it to the
 * target InspectionHomeFragment and refreshes the progress. Previous and next buttons change
 * mCurrentHeaderIndex only after validateDetails passes. Camera or album results are encoded on
 * AsyncTasks and added to the row recorded in mCurrentDetailIndex. On state save, photo strings
 * move to temp files that restorePhotos reloads in onResume.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.InspectionDetail;
import com.evremex.systems.rentcafe.resident.thompson.classes.InspectionForm;
import com.evremex.systems.rentcafe.resident.thompson.classes.InspectionHeader;
import com.evremex.systems.rentcafe.resident.thompson.classes.Photo;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormControl;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.FormValidator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Implements PhotoFragment.PhotoFragmentCallback so the full-size photo viewer it opens can report
 * deletions back through onPhotoDeleted.
 */
public class InspectionDetailFragment extends Fragment implements PhotoFragment.PhotoFragmentCallback
{
    static final String FRAGMENT_NAME = "fragment_inspection_detail";
    /**
     * Bundle keys shared by the arguments and the saved state; the form and header index are read
     * from both, and saved state wins in onCreate.
     */
    private static final String BUNDLE_KEY_INSPECTION_FORM = "bundle_key_inspection_form";
    private static final String BUNDLE_KEY_HEADER_INDEX = "bundle_key_header_index";
    private static final String BUNDLE_KEY_DETAIL_INDEX = "bundle_key_detail_index";
    private static final String BUNDLE_KEY_PHOTO_PATH = "bundle_key_photo_path";

    /**
     * The whole form, not just the shown header; it is edited in place and sent back whole by
     * saveInspectionForm.
     */
    private InspectionForm mInspectionForm;
    /**
     * Header whose details the adapter lists; only onHeaderUpdated sets it, so it must run before
     * the adapter is notified after an index change.
     */
    private InspectionHeader mCurrentHeader;
    /**
     * Index into the form's headers; it may be out of range, in which case onHeaderUpdated shows
     * the first header without changing this value.
     */
    private int mCurrentHeaderIndex;
    /**
     * Row that the next photo result or photo deletion applies to; -1 means none chosen, and every
     * reader range-checks it against the current header's details.
     */
    private int mCurrentDetailIndex = -1;
    /**
     * Absolute path of the file the camera app writes to, set by takePhotos and saved across
     * recreation so the camera result can still find it.
     */
    private String mPhotoPath;
    private InspectionListAdapter mListAdapter;
    /**
     * Created in onActivityCreated; each bound note field is added to it, and validateDetails runs
     * it.
     */
    private FormValidator mFormValidator = null;

    /**
     * The header index picks which section opens first; the form is serialized whole into the
     * arguments.
     */
    public static InspectionDetailFragment newInstance (InspectionForm form, int headerIndex)
    {
        InspectionDetailFragment fragment = new InspectionDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_INSPECTION_FORM, form);
        args.putInt(BUNDLE_KEY_HEADER_INDEX, headerIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Arguments supply the first form and header index; a failed cast leaves the form null and
        // is only logged.
        if (getArguments() != null)
        {
            try
            {
                mInspectionForm = (InspectionForm) getArguments().getSerializable(BUNDLE_KEY_INSPECTION_FORM);
            }
            catch (Exception exception)
            {
                Common.logException(exception);
            }

            mCurrentHeaderIndex = getArguments().getInt(BUNDLE_KEY_HEADER_INDEX);
        }

        // Saved state, when present, replaces the argument values, so a recreated screen reopens
        // on the header and row last used rather than the one first passed in. Each integer key
        // falls back to the value already held, e.g. a missing header index keeps the argument's
        // index.
        if (savedInstanceState != null)
        {
            if (savedInstanceState.getString(BUNDLE_KEY_PHOTO_PATH) != null)
            {
                try
                {
                    mPhotoPath = savedInstanceState.getString(BUNDLE_KEY_PHOTO_PATH);
                    savedInstanceState.remove(BUNDLE_KEY_PHOTO_PATH);
                }
                catch (Exception exception)
                {
                    Common.logException(exception);
                }
            }

            if (savedInstanceState.getSerializable(BUNDLE_KEY_INSPECTION_FORM) != null)
            {
                try
                {
                    mInspectionForm = (InspectionForm) savedInstanceState.getSerializable(BUNDLE_KEY_INSPECTION_FORM);
                    savedInstanceState.remove(BUNDLE_KEY_INSPECTION_FORM);
                }
                catch (Exception exception)
                {
                    Common.logException(exception);
                }
            }

            mCurrentHeaderIndex = savedInstanceState.getInt(BUNDLE_KEY_HEADER_INDEX, mCurrentHeaderIndex);
            mCurrentDetailIndex = savedInstanceState.getInt(BUNDLE_KEY_DETAIL_INDEX, mCurrentDetailIndex);
        }

        // Guarantees a non-null form for the rest of the class; with no arguments and no saved
        // state the screen shows an empty new form.
        if (mInspectionForm == null) mInspectionForm = new InspectionForm();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Only builds the list here; header text, progress and navigation are filled in onResume
        // once the view exists.
        View view = inflater.inflate(R.layout.fragment_inspection_detail, container, false);

        // The adapter reads mCurrentHeader at bind time, so a new header is shown by replacing
        // that field and notifying the adapter, not by replacing the adapter.
        mListAdapter = new InspectionListAdapter();
        RecyclerView listView = view.findViewById(R.id.list_fragment_inspection_detail);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setSmoothScrollbarEnabled(true);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLayoutManager(layoutManager);
        listView.setVerticalScrollBarEnabled(true);
        listView.setAdapter(mListAdapter);

        return view;
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Inspection.name());

        // Created after the view, and used by every row bind and by validateDetails.
        mFormValidator = new FormValidator(getActivity().getApplicationContext());
    }

    @Override
    public void onResume ()
    {
        super.onResume();

        // Runs on every return to the screen, including after the camera, gallery or photo viewer
        // closes.
        Common.checkUserInactivity(getActivity());

        Window window = getActivity().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // The status bar is recolored on each resume to this screen's dark background color.
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));

        // Order matters: onHeaderUpdated resolves mCurrentHeader and the title first, then the
        // progress section and navigation are drawn, and restorePhotos last reloads any photo
        // strings parked in temp files and rebinds every row.
        onHeaderUpdated();
        updateHeaderSection();
        updatePageNavigation();
        restorePhotos();
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker returns silently; any other non-OK result shows a general error with
        // a code and stops, so no photo is added.
        if (resultCode != Activity.RESULT_OK)
        {
            if (resultCode != Activity.RESULT_CANCELED)
            {
                if (getView() != null)
                    Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 300", Snackbar.LENGTH_LONG).show();
            }

            return;
        }

        // Gallery pick: the image is decoded here on the main thread at reduced size, and only the
        // encoding runs on RequestPhotoEncodeFromBitmapTask.
        if (requestCode == Common.INTENT_REQUEST_CODE_PHOTO_ALBUM)
        {
            InputStream stream = null;

            try
            {
                stream = getActivity().getContentResolver().openInputStream(data.getData());
                // Target edge in pixels for the sample-size calculation; the retry halves it to
                // 512.
                int maxSize = 1024;

                BitmapFactory.Options options = new BitmapFactory.Options();
                // First pass reads only the image bounds into options; that pass consumes the
                // stream, so it is closed and reopened before the real decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(stream, null, options);
                stream.close();
                stream = getActivity().getContentResolver().openInputStream(data.getData());
                options.inJustDecodeBounds = false;

                Bitmap bitmap;

                try
                {
                    // The sample size comes from the bounds just read; BitmapFactory keeps one
                    // pixel in n along each side, so a sample size of 4 turns a 4000 by 3000 image
                    // into 1000 by 750.
                    options.inSampleSize = Common.calculateInSampleSize(options, maxSize, maxSize);
                    bitmap = BitmapFactory.decodeStream(stream, null, options);
                }
                catch (OutOfMemoryError | Exception error)
                {
                    // Retry with a smaller target size
                    options.inSampleSize = Common.calculateInSampleSize(options, maxSize / 2, maxSize / 2);
                    // The failed decode may have read part of the stream, so it is reopened and
                    // decoded again with the sample size for the halved target.
                    options.inJustDecodeBounds = false;
                    stream.close();
                    stream = getActivity().getContentResolver().openInputStream(data.getData());
                    bitmap = BitmapFactory.decodeStream(stream, null, options);
                }

                // The bitmap goes to the task; the target row is whatever mCurrentDetailIndex
                // holds when the task finishes.
                new RequestPhotoEncodeFromBitmapTask().execute(bitmap);
            }
            catch (FileNotFoundException exception)
            {
                // The URI could not be opened; each failure kind shows its own error code, and
                // only the generic branch also logs the exception.
                if (getView() != null)
                    Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 304", Snackbar.LENGTH_LONG).show();
            }
            catch (OutOfMemoryError exception)
            {
                if (getView() != null)
                    Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 303", Snackbar.LENGTH_LONG).show();
            }
            catch (Exception exception)
            {
                Common.logException(exception);

                if (getView() != null)
                    Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 303", Snackbar.LENGTH_LONG).show();
            }
            finally
            {
                // Closes whichever stream is open last, the reopened one, on success and failure
                // alike.
                if (stream != null)
                {
                    try
                    {
                        stream.close();
                    }
                    catch (Exception exception)
                    {
                        Common.logException(exception);
                    }
                }
            }
        }
        else if (requestCode == Common.INTENT_REQUEST_CODE_PHOTO_CAMERA)
        {
            try
            {
                // The camera wrote the full image to mPhotoPath; reading and encoding that file
                // happen on RequestPhotoEncodeFromFileTask, so these catches cover only starting
                // the task.
                new RequestPhotoEncodeFromFileTask().execute(mPhotoPath);
            }
            catch (OutOfMemoryError exception)
            {
                Common.logException(exception);

                if (getView() != null)
                    Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 302", Snackbar.LENGTH_LONG).show();
            }
            catch (Exception exception)
            {
                Common.logException(exception);

                if (getView() != null)
                    Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 301", Snackbar.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only a granted camera request goes on to takePhotos; a denial, or an empty result array
        // from an interrupted request, does nothing.
        if ((requestCode == Common.PERMISSION_REQUEST_CODE_CAMERA) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
            takePhotos();
        }
    }

    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        // Before the form is serialized, each photo still holding an encoded string has it written
        // to a temp file and the string cleared, so the bundle carries file paths instead;
        // restorePhotos reads them back on the next onResume.
        if (mInspectionForm != null)
        {
            for (InspectionHeader header : mInspectionForm.getHeaders())
            {
                for (InspectionDetail detail : header.getDetails())
                {
                    for (int photoIndex = 0; photoIndex < detail.getPhotos().size(); photoIndex++)
                    {
                        Photo photo = detail.getPhotos().get(photoIndex);

                        if ((photo.getEncodedPhotoString() != null) && (photo.getEncodedPhotoString().length() > 0))
                        {
                            // The temp file key is the detail id followed by the photo index, e.g.
                            // detail 12 with photo index 3 gives "123".
                            photo.setPhotoFilePath(Common.saveEncodedBitmapToTempFile(getActivity(), photo.getEncodedPhotoString(), String.format(Locale.US, "%d%d", detail.getDetailId(), photoIndex)));
                            // Cleared to an empty string rather than null; restorePhotos treats
                            // both as needing a reload.
                            photo.setEncodedPhotoString("");
                        }
                    }
                }
            }
        }

        // The photo path and both indices are saved so a camera result arriving after recreation
        // still knows its file and target row.
        outState.putSerializable(BUNDLE_KEY_INSPECTION_FORM, mInspectionForm);
        outState.putString(BUNDLE_KEY_PHOTO_PATH, mPhotoPath);
        outState.putInt(BUNDLE_KEY_HEADER_INDEX, mCurrentHeaderIndex);
        outState.putInt(BUNDLE_KEY_DETAIL_INDEX, mCurrentDetailIndex);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPhotoDeleted (ArrayList<Photo> photos)
    {
        // Uses the row stored when the thumbnail was tapped; a missing header or an out-of-range
        // index ignores the callback.
        InspectionDetail detail = ((mCurrentHeader != null) && (mCurrentDetailIndex >= 0) && (mCurrentDetailIndex < mCurrentHeader.getDetails().size()) ? mCurrentHeader.getDetails().get(mCurrentDetailIndex) : null);

        if (detail != null)
        {
            // The detail's list is replaced by the viewer's remaining photos, then the form is
            // sent back and only that row is rebound.
            detail.getPhotos().clear();
            detail.getPhotos().addAll(photos);
            saveInspectionForm();
            mListAdapter.notifyItemChanged(mCurrentDetailIndex);
        }
    }

    private void onHeaderUpdated ()
    {
        // Falls back to the first header when the index is out of range, e.g. index 5 on a
        // three-header form shows header 0, while mCurrentHeaderIndex itself stays 5.
        if ((mCurrentHeaderIndex >= 0) && (mCurrentHeaderIndex < mInspectionForm.getHeaders().size()))
            mCurrentHeader = mInspectionForm.getHeaders().get(mCurrentHeaderIndex);
        else if (mInspectionForm.getHeaders().size() > 0)
            mCurrentHeader = mInspectionForm.getHeaders().get(0);

        // With no headers in the form and none chosen before, a blank header is used so the
        // adapter and title never see null.
        if (mCurrentHeader == null) mCurrentHeader = new InspectionHeader();

        Common.setCustomTitle(getActivity(), mCurrentHeader.getHeaderTitle());
    }

    private void updateHeaderSection ()
    {
        if ((getView() != null) && (mInspectionForm != null))
        {
            try
            {
                // Chosen from mCurrentHeaderIndex directly; an index outside the header list gives
                // a new blank header, with no details and an empty title.
                InspectionHeader header = ((mInspectionForm != null) && (mInspectionForm.getHeaders() != null)) && (mInspectionForm.getHeaders().size() > 0) && ((mCurrentHeaderIndex >= 0) && (mCurrentHeaderIndex < mInspectionForm.getHeaders().size())) ? mInspectionForm.getHeaders().get(mCurrentHeaderIndex) : null;

                if (header == null) header = new InspectionHeader();

                TextView headerTextView = getView().findViewById(R.id.lbl_fragment_inspection_detail_header);
                headerTextView.setText(header.getHeaderTitle());

                TextView subheaderTextView = getView().findViewById(R.id.lbl_fragment_inspection_detail_subheader);
                // The subheader switches to the submitted wording once the form has a submission
                // date.
                subheaderTextView.setText(getString(mInspectionForm.getDateSubmitted() == null ? R.string.inspection_detail_message : R.string.inspection_detail_message_submitted));

                // Counts answered details, meaning any non-empty value including "0" and "-1",
                // e.g. 3 answered out of 8 shows 3 of 8.
                int progressCount = 0;

                for (InspectionDetail detail : header.getDetails())
                {
                    if (detail.getValue() != null && detail.getValue().length() > 0)
                    {
                        progressCount++;
                    }
                }

                TextView progressTextView = getView().findViewById(R.id.lbl_fragment_inspection_detail_progress);
                progressTextView.setText(getString(R.string.inspection_progress, progressCount, header.getDetails().size()));

                ProgressBar progressBar = getView().findViewById(R.id.progressbar_fragment_inspection_detail);

                // Tints only the progress layer of a layered drawable; other drawable types keep
                // their own color.
                if (progressBar.getProgressDrawable() instanceof LayerDrawable)
                {
                    LayerDrawable background = (LayerDrawable) progressBar.getProgressDrawable();
                    Drawable progress = background.findDrawableByLayerId(android.R.id.progress);

                    if (progress != null) progress.setColorFilter(ContextCompat.getColor(getActivity(), R.color.secondary), PorterDuff.Mode.SRC_IN);

                    progressBar.setProgressDrawable(background);
                }

                // Percentage of answered details, truncated: 3 of 8 is 37.5 and shows 37. With no
                // details the division is 0/0, which is NaN in double arithmetic and casts to 0.
                progressBar.setProgress((int) (((((double) progressCount) / (double) header.getDetails().size())) * 100));
            }
            catch (Exception exception)
            {
                Common.logException(exception);
            }
        }
    }

    private void updatePageNavigation ()
    {
        if ((getView() != null) && (isAdded()) && (mInspectionForm != null))
        {
            try
            {
                // Neighbour headers, or null past either end. With three headers at index 0,
                // previous is null so its label reads done in bold with no arrow, and next is
                // header 1.
                InspectionHeader previousHeader = (((mCurrentHeaderIndex) - 1) >= 0 ? (((mCurrentHeaderIndex - 1) < mInspectionForm.getHeaders().size()) ? mInspectionForm.getHeaders().get(mCurrentHeaderIndex - 1) : null) : null);
                InspectionHeader nextHeader = (((mCurrentHeaderIndex + 1) >= 0) ? (((mCurrentHeaderIndex + 1) < mInspectionForm.getHeaders().size()) ? mInspectionForm.getHeaders().get(mCurrentHeaderIndex + 1) : null) : null);
                TextView previousTextView = getView().findViewById(R.id.lbl_fragment_inspection_detail_previous);
                previousTextView.setText(previousHeader != null ? previousHeader.getHeaderTitle() : getString(R.string.done));
                previousTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.c_light_x3));
                previousTextView.setTypeface(previousHeader != null ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
                ImageView previousImageView = getView().findViewById(R.id.img_fragment_inspection_detail_previous);
                previousImageView.setVisibility(previousHeader != null ? View.VISIBLE : View.GONE);
                previousImageView.setColorFilter(ContextCompat.getColor(getActivity(), R.color.c_light_x3), PorterDuff.Mode.MULTIPLY);
                View previousButton = getView().findViewById(R.id.btn_fragment_inspection_detail_previous);
                // The listener captures this call's neighbours, so the method is rerun after every
                // header change to rebind both buttons.
                previousButton.setOnClickListener(view ->
                {
                        if (previousHeader != null) onPreviousButtonClicked();
                        else onCloseButtonClicked();
                });
                TextView nextTextView = getView().findViewById(R.id.lbl_fragment_inspection_detail_next);
                nextTextView.setText(nextHeader != null ? nextHeader.getHeaderTitle() : getString(R.string.done));
                nextTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.c_light_x3));
                nextTextView.setTypeface(nextHeader != null ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
                ImageView nextImageView = getView().findViewById(R.id.img_fragment_inspection_detail_next);
                nextImageView.setVisibility(nextHeader != null ? View.VISIBLE : View.GONE);
                nextImageView.setColorFilter(ContextCompat.getColor(getActivity(), R.color.c_light_x3), PorterDuff.Mode.MULTIPLY);
                getView().findViewById(R.id.btn_fragment_inspection_detail_next).setOnClickListener(view ->
                {
                        if (nextHeader != null) onNextButtonClicked();
                        else onCloseButtonClicked();
                });
                // The previous button hides only when neither neighbour exists, e.g. a one-header
                // form; the next button is not hidden here and then acts as done.
                previousButton.setVisibility(previousHeader != null || nextHeader != null ? View.VISIBLE : View.GONE);
            }
            catch (Exception exception)
            {
                Common.logException(exception);
            }
        }
    }

    private void saveInspectionForm ()
    {
        // Sends the whole form to the target fragment when it is an InspectionHomeFragment; any
        // other target, or none, skips that step, and the progress section is refreshed either
        // way.
        if ((getTargetFragment() != null) && (getTargetFragment() instanceof InspectionHomeFragment))
            ((InspectionHomeFragment) getTargetFragment()).onInspectionFormUpdated(mInspectionForm);

        updateHeaderSection();
    }

    private boolean validateDetails ()
    {
        // Index of the first invalid detail, or -1 when every detail passes.
        int detailIndex = -1;

        // A failed item needs both a note and at least one photo
        for (int index = 0; (mCurrentHeader != null) && (index < mCurrentHeader.getDetails().size()); index++)
        {
            InspectionDetail detail = mCurrentHeader.getDetails().get(index);

            // Only details valued "0" are checked; the scan stops at the first one lacking a note
            // or a photo and expands it so the missing part is on screen.
            if ((detail.getValue() != null) && (detail.getValue().equalsIgnoreCase("0")) && ((detail.getNote() == null) || (detail.getNote().length() == 0) || ((detail.getPhotos() == null) || (detail.getPhotos().size() == 0))))
            {
                detail.setExpanded(true);
                detailIndex = index;
                break;
            }
        }

        // The result rests on the scan alone; the form validator still runs in both cases over the
        // note fields registered at bind time.
        boolean detailValidated = (detailIndex < 0);
        mFormValidator.validate();

        if (!detailValidated)
        {
            // Shows the dialog and rebinds the expanded row so its detail section becomes visible.
            Common.createInformationDialog(getActivity(), getString(R.string.missing_required_field), getString(R.string.review_information));

            if ((mCurrentHeader != null) && (detailIndex >= 0) && (detailIndex < mCurrentHeader.getDetails().size()))
                mListAdapter.notifyItemChanged(detailIndex);
        }

        return detailValidated;
    }

    private void takePhotos ()
    {
        File photoFile;
        // Reset first, so a failed file creation leaves an empty path rather than the previous
        // photo's path.
        mPhotoPath = "";

        try
        {
            // A millisecond timestamp in the prefix, plus the random part createTempFile adds,
            // gives each capture a new file under the app's external pictures folder.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date());
            String fileName = "ResidentInspection_" + timeStamp + "_";
            photoFile = File.createTempFile(fileName, ".jpg", getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        }
        catch (IOException exception)
        {
            exception.printStackTrace();

            if (getView() != null)
                Snackbar.make(getView(), getString(R.string.err_msg_general) + " (301)", Snackbar.LENGTH_LONG).show();

            photoFile = null;
        }
        catch (Exception exception)
        {
            Common.logException(exception);

            if (getView() != null)
                Snackbar.make(getView(), getString(R.string.err_msg_general) + " (301)", Snackbar.LENGTH_LONG).show();

            photoFile = null;
        }

        if (photoFile != null)
        {
            mPhotoPath = photoFile.getAbsolutePath();
            // The camera app gets a content URI from the FileProvider whose authority is the
            // package name plus ".provider", and the grant flags let it write the full image
            // there.
            Uri photoUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", photoFile);
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The result returns to onActivityResult with the camera request code, which encodes
            // the file at mPhotoPath.
            startActivityForResult(takePictureIntent, Common.INTENT_REQUEST_CODE_PHOTO_CAMERA);
        }
        else
        {
            if (getView() != null) Snackbar.make(getView(), getString(R.string.err_msg_general) + " Error Code: 301", Snackbar.LENGTH_LONG).show();
        }
    }

    private void restorePhotos ()
    {
        try
        {
            if (mInspectionForm == null) return;

            for (InspectionHeader header : mInspectionForm.getHeaders())
            {
                for (InspectionDetail detail : header.getDetails())
                {
                    for (Photo photo : detail.getPhotos())
                    {
                        // Reloads only photos that have a temp file path but no encoded string, so
                        // photos already in memory are not read again.
                        if ((photo.getPhotoFilePath() != null) && (photo.getPhotoFilePath().length() > 0) && ((photo.getEncodedPhotoString() == null) || (photo.getEncodedPhotoString().length() == 0)))
                            photo.setEncodedPhotoString(Common.readEncodedBitmapFromTempFile(getActivity(), photo.getPhotoFilePath()));
                    }
                }
            }

            // Rebinds every row so thumbnails decode from the restored strings.
            mListAdapter.notifyDataSetChanged();
        }
        catch (Exception exception)
        {
            Common.logException(exception);
        }
    }

    private void onCloseButtonClicked ()
    {
        try
        {
            Common.hideSoftKeyboard(getActivity());

            // Pops the back stack only when validateDetails passes; otherwise its dialog shows and
            // the screen stays.
            if (validateDetails())
            {
                if (getFragmentManager() != null)
                    getFragmentManager().popBackStack();
            }
        }
        catch (Exception exception)
        {
            Common.logException(exception);
        }
    }

    private void onPreviousButtonClicked ()
    {
        try
        {
            Common.hideSoftKeyboard(getActivity());

            if (validateDetails())
            {
                // At index 0 the button is bound to close instead, so this check only guards the
                // decrement.
                if (mCurrentHeaderIndex > 0)
                {
                    if (mCurrentHeader != null)
                    {
                        // Collapses the current header's rows so they start closed if the user
                        // comes back to this header.
                        for (InspectionDetail detail : mCurrentHeader.getDetails())
                        {
                            detail.setExpanded(false);
                        }
                    }

                    // The index changes first, then onHeaderUpdated swaps mCurrentHeader before
                    // the adapter is notified, since binding reads mCurrentHeader.
                    mCurrentHeaderIndex--;
                    onHeaderUpdated();
                    mListAdapter.notifyDataSetChanged();
                    updatePageNavigation();
                    updateHeaderSection();
                }
            }
        }
        catch (Exception exception)
        {
            Common.logException(exception);
        }
    }

    private void onNextButtonClicked ()
    {
        try
        {
            Common.hideSoftKeyboard(getActivity());

            if (validateDetails())
            {
                // Moves only while a next header exists, e.g. with three headers index 1 goes to
                // 2, but index 2 stays.
                if (mCurrentHeaderIndex + 1 < mInspectionForm.getHeaders().size())
                {
                    if (mCurrentHeader != null)
                    {
                        for (InspectionDetail detail : mCurrentHeader.getDetails())
                        {
                            detail.setExpanded(false);
                        }
                    }

                    // Same order as the previous button: index, header, list, navigation, then
                    // progress.
                    mCurrentHeaderIndex++;
                    onHeaderUpdated();
                    mListAdapter.notifyDataSetChanged();
                    updatePageNavigation();
                    updateHeaderSection();
                }
            }
        }
        catch (Exception exception)
        {
            Common.logException(exception);
        }
    }

    /**
     * Lists the details of mCurrentHeader; each row has a tappable header that expands a detail
     * section with the answer buttons, note and photos.
     */
    private class InspectionListAdapter extends RecyclerView.Adapter<InspectionListAdapter.InspectionDetailViewHolder>
    {
        @Override
        public int getItemCount ()
        {
            return mCurrentHeader != null ? mCurrentHeader.getDetails().size() : 0;
        }

        @Override
        public InspectionDetailViewHolder onCreateViewHolder (ViewGroup viewGroup, int viewType)
        {
            return new InspectionDetailViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_inspection_detail, viewGroup, false));
        }

        @Override
        public void onBindViewHolder (InspectionDetailViewHolder holder, final int position)
        {
            // Rows are rebuilt fully on every bind, since holders are recycled between details;
            // all listeners capture this position's detail.
            final InspectionDetail detail = mCurrentHeader.getDetails().get(position);

            if (detail == null) return;

            holder.getTitleTextView().setText(detail.getDetailTitle());

            holder.getDetailView().setVisibility(detail.isExpanded() ? View.VISIBLE : View.GONE);
            // The expanded state is stored on the detail, so it survives rebinding and scrolling;
            // the tap updates this holder directly without notifying the adapter.
            holder.getHeaderView().setOnClickListener(view ->
            {
                    detail.setExpanded(!detail.isExpanded());
                    holder.getDetailView().setVisibility(detail.isExpanded() ? View.VISIBLE : View.GONE);
                    holder.getExpandImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), detail.isExpanded() ? R.drawable.ic_action_up : R.drawable.ic_action_down));
            });

            // Answer codes: "1" is pass or yes, "0" fail or no, "-1" N/A; null or empty means
            // unanswered.
            final boolean isPositive = (detail.getValue() != null && detail.getValue().equalsIgnoreCase("1"));
            final boolean isNegative = (detail.getValue() != null && detail.getValue().equalsIgnoreCase("0"));
            final boolean isNA = (detail.getValue() != null && detail.getValue().equalsIgnoreCase("-1"));

            // Any answer shows a status icon. "1" and "-1" get the green check; "0" gets the red
            // cross, matching the click handlers below.
            if (detail.getValue() != null && detail.getValue().length() > 0)
            {
                holder.getStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), (isPositive || isNA) ? R.drawable.ic_confirm_big : R.drawable.ic_cancel_big));
                holder.getStatusImageView().setColorFilter(ContextCompat.getColor(getActivity(), (isPositive || isNA) ? R.color.green : R.color.red));

                Common.updateDrawableBorderColor(holder.getStatusImageView(), 0, ContextCompat.getColor(getActivity(), R.color.c_light_x3));
            }
            else
            {
                // Unanswered rows clear the icon and keep only the light tint.
                holder.getStatusImageView().setImageDrawable(null);
                holder.getStatusImageView().setColorFilter(0);
                holder.getStatusImageView().setColorFilter(ContextCompat.getColor(getActivity(), R.color.c_light_x3));

                Common.updateDrawableBorderColor(holder.getStatusImageView(), 1, ContextCompat.getColor(getActivity(), R.color.c_light_x3));
            }

            holder.getExpandImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), detail.isExpanded() ? R.drawable.ic_action_up : R.drawable.ic_action_down));
            holder.getExpandImageView().setColorFilter(ContextCompat.getColor(getActivity(), R.color.c_light_x3));
            // Button labels follow the detail type: yes and no for YesNo, pass and fail for any
            // other type.
            holder.getPositiveButton().setText(getString(detail.getType() == Common.InspectionInputType.YesNo ? R.string.yes : R.string.pass));
            Common.updateDrawableBackgroundColor(holder.getPositiveButton(), ContextCompat.getColor(getActivity(), R.color.background_dark_clickable));
            // The chosen answer is drawn fully opaque and the others at 30 percent, the same
            // scheme the click handlers apply.
            holder.getPositiveButton().setAlpha(isPositive ? 1.0F : 0.3F);
            // Taps change nothing once the form has a submission date; otherwise the value is
            // stored, the row's visuals are updated in place and the form is saved without
            // rebinding the row.
            holder.getPositiveButton().setOnClickListener(view ->
            {
                    if (mInspectionForm.getDateSubmitted() == null)
                    {
                        Common.hideSoftKeyboard(getActivity());
                        holder.getPositiveButton().setAlpha(1.0F);
                        holder.getNAButton().setAlpha(0.3F);
                        holder.getNegativeButton().setAlpha(0.3F);
                        detail.setValue("1");
                        holder.getStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_confirm_big));
                        holder.getStatusImageView().setColorFilter(ContextCompat.getColor(getActivity(), R.color.green));
                        Common.updateDrawableBorderColor(holder.getStatusImageView(), 0, ContextCompat.getColor(getActivity(), R.color.c_light_x3));
                        // Pass makes the note and photos optional again, so their hints lose the
                        // red color.
                        holder.getNoteEditText().getTextLayout().setHint(getString(R.string.inspection_detail_description_optional));
                        holder.getNoteEditText().setHintColor(ContextCompat.getColor(getActivity(), R.color.c_light_x1));
                        holder.getPhotoTitle().setText(getString(R.string.inspection_detail_photo_title_optional));
                        holder.getPhotoTitle().setTextColor(ContextCompat.getColor(getActivity(), R.color.c_light_x1));

                        saveInspectionForm();
                    }
            });
            holder.getNegativeButton().setText(getString(detail.getType() == Common.InspectionInputType.YesNo ? R.string.no : R.string.fail));
            Common.updateDrawableBackgroundColor(holder.getNegativeButton(), ContextCompat.getColor(getActivity(), R.color.background_dark_clickable));
            holder.getNegativeButton().setAlpha(isNegative ? 1.0F : 0.3F);
            // Fail marks the note hint and photo title in red, since validateDetails needs both a
            // note and a photo for a "0" value.
            holder.getNegativeButton().setOnClickListener(view ->
            {
                    if (mInspectionForm.getDateSubmitted() == null)
                    {
                        Common.hideSoftKeyboard(getActivity());
                        holder.getPositiveButton().setAlpha(0.3F);
                        holder.getNAButton().setAlpha(0.3F);
                        holder.getNegativeButton().setAlpha(1.0F);
                        detail.setValue("0");
                        holder.getStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_cancel_big));
                        holder.getStatusImageView().setColorFilter(ContextCompat.getColor(getActivity(), R.color.red));
                        Common.updateDrawableBorderColor(holder.getStatusImageView(), 0, ContextCompat.getColor(getActivity(), R.color.c_light_x3));
                        holder.getNoteEditText().getTextLayout().setHint(getString(R.string.inspection_detail_description));
                        holder.getNoteEditText().setHintColor(ContextCompat.getColor(getActivity(), R.color.red));
                        holder.getPhotoTitle().setText(getString(R.string.inspection_detail_photo_title));
                        holder.getPhotoTitle().setTextColor(ContextCompat.getColor(getActivity(), R.color.red));

                        saveInspectionForm();
                    }
            });

            holder.getNAButton().setText(getString(R.string.na));
            // N/A is offered only for details that allow it, and its click handler checks hasNA
            // again.
            holder.getNAButton().setVisibility(detail.hasNA() ? View.VISIBLE : View.GONE);

            Common.updateDrawableBackgroundColor(holder.getNAButton(), ContextCompat.getColor(getActivity(), R.color.background_dark_clickable));
            holder.getNAButton().setAlpha(isNA ? 1.0F : 0.3F);
            // N/A counts as an answer and is drawn like pass, with the note and photos optional.
            holder.getNAButton().setOnClickListener(view ->
            {
                    if (mInspectionForm.getDateSubmitted() == null && detail.hasNA())
                    {
                        Common.hideSoftKeyboard(getActivity());
                        holder.getPositiveButton().setAlpha(0.3F);
                        holder.getNegativeButton().setAlpha(0.3F);
                        holder.getNAButton().setAlpha(1.0F);
                        detail.setValue("-1");
                        holder.getStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_confirm_big));
                        holder.getStatusImageView().setColorFilter(ContextCompat.getColor(getActivity(), R.color.green));
                        Common.updateDrawableBorderColor(holder.getStatusImageView(), 0, ContextCompat.getColor(getActivity(), R.color.c_light_x3));
                        holder.getNoteEditText().getTextLayout().setHint(getString(R.string.inspection_detail_description_optional));
                        holder.getNoteEditText().setHintColor(ContextCompat.getColor(getActivity(), R.color.c_light_x1));
                        holder.getPhotoTitle().setText(getString(R.string.inspection_detail_photo_title_optional));
                        holder.getPhotoTitle().setTextColor(ContextCompat.getColor(getActivity(), R.color.c_light_x1));

                        saveInspectionForm();
                    }
            });

            // The hint switches to the required wording for a failed row, and is colored red only
            // when that row's note is empty.
            holder.getNoteEditText().getTextLayout().setHint(getString(isNegative ? R.string.inspection_detail_description : R.string.inspection_detail_description_optional));
            holder.getNoteEditText().setText(detail.getNote());
            holder.getNoteEditText().setHintColor(ContextCompat.getColor(getActivity(), (isNegative) && ((detail.getNote() == null) || (detail.getNote().length() == 0)) ? R.color.red : R.color.c_light_x1));
            holder.getNoteEditText().setSeparatorVisible(false);
            // A submitted form makes the note read-only.
            holder.getNoteEditText().setEnabled(mInspectionForm.getDateSubmitted() == null);
            holder.getNoteEditText().setTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged (CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void onTextChanged (CharSequence s, int start, int before, int count)
                {
                }

                @Override
                public void afterTextChanged (Editable s)
                {
                    // Each edit recomputes the failed state from the detail's current value rather
                    // than the one captured at bind time, because an answer button may have
                    // changed it since.
                    if (mInspectionForm.getDateSubmitted() == null)
                    {
                        boolean isNegative = (detail.getValue() != null && detail.getValue().equalsIgnoreCase("0"));
                        holder.getNoteEditText().setHintColor(ContextCompat.getColor(getActivity(), (isNegative) && ((s.toString() == null) || (s.toString().length() == 0)) ? R.color.red : R.color.c_light_x1));
                        // Every keystroke stores the note and saves the whole form.
                        detail.setNote(s.toString());
                        saveInspectionForm();
                    }
                }
            });
            // The rule ignores the field's value and checks the stored note: it passes unless the
            // detail is "0" with an empty note.
            holder.getNoteEditText().addValidationRule((value) -> (detail.getValue() == null || !detail.getValue().equalsIgnoreCase("0") || (detail.getNote() != null && detail.getNote().length() > 0)));
            // Validation runs while typing only before submission.
            holder.getNoteEditText().setValidationMode(mInspectionForm.getDateSubmitted() == null ? FormControl.VALIDATE_DURING_INPUT : FormControl.VALIDATE_NEVER);
            // Registered on each bind so the validator call in validateDetails covers the bound
            // note fields.
            mFormValidator.addControl(holder.getNoteEditText());

            holder.getPhotoTitle().setText(getString(isNegative ? R.string.inspection_detail_photo_title : R.string.inspection_detail_photo_title_optional));
            // The photo title is red for a failed row with no photos.
            holder.getPhotoTitle().setTextColor(ContextCompat.getColor(getActivity(), (isNegative) && (detail.getPhotos().size() == 0) ? R.color.red : R.color.c_light_x1));
            holder.getPhotoTitle().setAllCaps(true);

            // A hidden drop-down created per bind, used only for its options dialog; option 0 is
            // the camera and option 1 the album.
            final IconActionDropDown photoDropDown = new IconActionDropDown(getContext());
            photoDropDown.setVisibility(View.GONE);
            photoDropDown.setOptions(new ArrayList<>(Arrays.asList(getString(R.string.camera), getString(R.string.album))));
            photoDropDown.setTitle(getString(R.string.photos));
            photoDropDown.setOnOptionSelectedListener((view, option, index) ->
            {
                    // Records this row so the photo result, which arrives later through
                    // onActivityResult and an encode task, is added to it.
                    mCurrentDetailIndex = position;

                    if (index == 0)
                    {
                        try
                        {
                            // Camera checks run in order: camera hardware, the five-photo limit,
                            // then the camera permission; a permission request resumes in
                            // onRequestPermissionsResult.
                            if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
                            {
                                Snackbar.make(getView(), getString(R.string.camera_unavailable), Snackbar.LENGTH_LONG).show();
                            }
                            else if (detail.getPhotos().size() >= 5)
                            {
                                Snackbar.make(getView(), getString(R.string.wo_photos_max), Snackbar.LENGTH_LONG).show();
                            }
                            else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                            {
                                requestPermissions(new String[]{Manifest.permission.CAMERA}, Common.PERMISSION_REQUEST_CODE_CAMERA);
                            }
                            else
                            {
                                takePhotos();
                            }
                        }
                        catch (Exception exception)
                        {
                            Common.logException(exception);
                            Snackbar.make(getView(), getString(R.string.err_msg_general) + " (301)", Snackbar.LENGTH_LONG).show();
                        }
                    }
                    else if (index == 1)
                    {
                        // The album path checks the same five-photo limit and opens a chooser for
                        // any image type; the result comes back with the album request code.
                        if (detail.getPhotos().size() < 5)
                        {
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            startActivityForResult(Intent.createChooser(intent, getString(R.string.photos)), Common.INTENT_REQUEST_CODE_PHOTO_ALBUM);
                        }
                        else
                        {
                            // At the limit the message stays until dismissed with OK.
                            Snackbar snackbar = Snackbar.make(getView(), getString(R.string.wo_photos_max), Snackbar.LENGTH_INDEFINITE);
                            snackbar.setAction(getString(android.R.string.ok), actionView -> snackbar.dismiss());
                            snackbar.show();
                        }
                    }
            });

            // Clears thumbnails left from the previous detail bound to this holder.
            holder.getPhotoSection().removeAllViews();

            // Square thumbnails sized from dimension resources, with equal margins on all sides.
            int imageSize = (int) getResources().getDimension(R.dimen.button_height_2_extra_large);
            int imageMargin = (int) getResources().getDimension(R.dimen.tile_home_padding);

            for (int index = 0; index < detail.getPhotos().size(); index++)
            {
                Photo photo = detail.getPhotos().get(index);
                ImageView imageView = new ImageView(getActivity());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize));
                ((LinearLayout.LayoutParams) imageView.getLayoutParams()).setMargins(imageMargin, imageMargin, imageMargin, imageMargin);
                final int photoIndex = index;
                imageView.setOnClickListener(view ->
                {
                        // The full-size viewer targets this fragment, so deletions come back
                        // through onPhotoDeleted, which edits the detail of this row.
                        mCurrentDetailIndex = position;
                        // The viewer receives the detail's own photo list and the tapped index.
                        PhotoFragment photoFragment = PhotoFragment.newInstance(detail.getPhotos(), photoIndex);
                        photoFragment.setTargetFragment(InspectionDetailFragment.this, 0);
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.container_activity_blank_content, photoFragment);
                        transaction.addToBackStack(null);
                        transaction.commit();
                });

                try
                {
                    // A decode failure is logged and leaves an empty thumbnail that still opens
                    // the viewer.
                    imageView.setImageBitmap(Common.decodeBitmap(getActivity(), photo.getEncodedPhotoString(), imageSize, imageSize));
                }
                catch (Exception exception)
                {
                    Common.logException(exception);
                }

                holder.getPhotoSection().addView(imageView);
            }

            // The add-photo button hides after submission or at five photos, e.g. a detail with 4
            // photos still shows it and one with 5 does not.
            holder.getPhotoButton().setVisibility((mInspectionForm.getDateSubmitted() == null && detail.getPhotos().size() < 5) ? View.VISIBLE : View.GONE);
            holder.getPhotoButton().setOnClickListener(view ->
            {
                    if (mInspectionForm.getDateSubmitted() == null)
                    {
                        Common.hideSoftKeyboard(getActivity());
                        photoDropDown.showOptionsDialog();
                    }
            });
        }

        /**
         * Looks up the row's views once per inflated row so binds reuse them.
         */
        class InspectionDetailViewHolder extends RecyclerView.ViewHolder
        {
            private View mHeaderView;
            private View mDetailView;
            private TextView mTitle;
            private ImageView mStatusImageView;
            private ImageView mExpandImageView;
            private Button mPositiveButton;
            private Button mNegativeButton;
            private Button mNAButton;
            private FormEditText mNoteEditText;
            private TextView mPhotoTitle;
            private Button mPhotoButton;
            private LinearLayout mPhotoSection;

            View getHeaderView ()
            {
                return mHeaderView;
            }

            View getDetailView ()
            {
                return mDetailView;
            }

            TextView getTitleTextView ()
            {
                return mTitle;
            }

            ImageView getStatusImageView ()
            {
                return mStatusImageView;
            }

            ImageView getExpandImageView ()
            {
                return mExpandImageView;
            }

            Button getPositiveButton ()
            {
                return mPositiveButton;
            }

            Button getNegativeButton ()
            {
                return mNegativeButton;
            }

            Button getNAButton ()
            {
                return mNAButton;
            }

            FormEditText getNoteEditText ()
            {
                return mNoteEditText;
            }

            TextView getPhotoTitle ()
            {
                return mPhotoTitle;
            }

            Button getPhotoButton ()
            {
                return mPhotoButton;
            }

            LinearLayout getPhotoSection ()
            {
                return mPhotoSection;
            }

            InspectionDetailViewHolder (final View itemView)
            {
                super(itemView);

                mHeaderView = itemView.findViewById(R.id.section_list_item_inspection_detail_header);
                mDetailView = itemView.findViewById(R.id.section_list_item_inspection_detail_detail);
                mTitle = itemView.findViewById(R.id.lbl_list_item_inspection_detail_title);
                mStatusImageView = itemView.findViewById(R.id.img_list_item_inspection_detail_status);
                mExpandImageView = itemView.findViewById(R.id.img_list_item_inspection_detail_expand);
                mPositiveButton = itemView.findViewById(R.id.btn_list_item_inspection_detail_positive);
                mNegativeButton = itemView.findViewById(R.id.btn_list_item_inspection_detail_negative);
                mNAButton = itemView.findViewById(R.id.btn_list_item_inspection_detail_na);
                mNoteEditText = itemView.findViewById(R.id.txt_list_item_inspection_detail_note);
                mPhotoTitle = itemView.findViewById(R.id.lbl_list_item_inspection_detail_photo_title);
                mPhotoButton = itemView.findViewById(R.id.btn_list_item_inspection_detail_photos);
                mPhotoSection = itemView.findViewById(R.id.container_list_item_inspection_detail_photos);

                // Tints each compound drawable on the photo button with the light color; empty
                // drawable slots are null and skipped.
                for (Drawable drawable : mPhotoButton.getCompoundDrawablesRelative())
                {
                    if (drawable != null)
                        drawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.c_light), PorterDuff.Mode.SRC_ATOP);
                }
            }
        }
    }

    /**
     * Encodes the camera file at mPhotoPath on a background thread with a 1024 by 1024 limit; the
     * result is applied on the main thread to the row in mCurrentDetailIndex.
     */
    private class RequestPhotoEncodeFromFileTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground (String... params)
        {
            String encodedBitmap = "";

            try
            {
                // With no path argument the result stays empty.
                if (params.length > 0)
                    encodedBitmap = Common.imageFileToBase64String(params[0], 1024, 1024);
            }
            catch (Throwable throwable)
            {
                Common.logException(throwable);
                // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so a
                // failed encode adds nothing.
                cancel(true);
            }

            return encodedBitmap;
        }

        @Override
        protected void onPostExecute (String result)
        {
            try
            {
                // An empty result adds no photo, as in the bitmap task.
                InspectionDetail detail = (mCurrentHeader != null && (mCurrentDetailIndex >= 0) && (mCurrentDetailIndex < mCurrentHeader.getDetails().size()) ? mCurrentHeader.getDetails().get(mCurrentDetailIndex) : null);

                if ((detail != null) && (result != null) && (result.length() > 0))
                {
                    // New photos are flagged as new and appended, then the form is saved and only
                    // that row is rebound.
                    Photo photo = new Photo();
                    photo.setIsNew(true);
                    photo.setEncodedPhotoString(result);
                    detail.getPhotos().add(photo);
                    saveInspectionForm();
                    mListAdapter.notifyItemChanged(mCurrentDetailIndex);
                }
            }
            catch (Exception exception)
            {
                Common.logException(exception);
            }
        }
    }

    /**
     * Same flow as the file task, but starting from the bitmap decoded in onActivityResult.
     */
    private class RequestPhotoEncodeFromBitmapTask extends AsyncTask<Bitmap, Void, String>
    {
        @Override
        protected String doInBackground (Bitmap... params)
        {
            String encodedBitmap = "";

            try
            {
                // A null or empty argument array leaves the result empty.
                if (params != null && params.length > 0)
                    encodedBitmap = Common.bitmapToBase64String(params[0], 1024, 1024);
            }
            catch (Throwable throwable)
            {
                Common.logException(throwable);
                cancel(true);
            }

            return encodedBitmap;
        }

        @Override
        protected void onPostExecute (String result)
        {
            try
            {
                // Empty results are dropped before the target row is looked up.
                if ((result != null) && (result.length() > 0))
                {
                    InspectionDetail detail = ((mCurrentHeader != null) && (mCurrentDetailIndex >= 0) && (mCurrentDetailIndex < mCurrentHeader.getDetails().size()) ? mCurrentHeader.getDetails().get(mCurrentDetailIndex) : null);

                    if (detail != null)
                    {
                        Photo photo = new Photo();
                        photo.setIsNew(true);
                        photo.setEncodedPhotoString(result);
                        detail.getPhotos().add(photo);
                        saveInspectionForm();
                        mListAdapter.notifyItemChanged(mCurrentDetailIndex);
                    }
                }
            }
            catch (Throwable throwable)
            {
                Common.logException(throwable);
            }
        }
    }
}
