/*
 * Loads a property's events through a background web-service task and shows them in three
 * swipeable tabs (all, this week, this month), each a vertical list of event cards. onStart starts
 * the task; its onPostExecute sorts the events by date, truncates each event's date to midnight,
 * splits them into week and month lists, and hands the lists to the page objects and a fresh pager
 * adapter. The scrolling date header gets the event dates, and picking a date in it scrolls a
 * tab's list to the first event on that day. The fragment's lists, the page objects and the pager
 * adapters all share the same list instances, so clearing a list also empties any page that holds
 * it.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.InternalLinkMovementMethodExtension;
import com.evremex.systems.rentcafe.resident.thompson.classes.PropertyEvent;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.controls.ImageSwiperAdapter;
import com.evremex.systems.rentcafe.resident.thompson.controls.ScrollingDateView;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.utils.WidgetProvider;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PropertyEventsGetWs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class PropertyEventsFragment extends Fragment {

    /**
     * Header strip of dates; its selection drives navigateToEventForDate, and onPostExecute gives
     * it the dates that have events.
     */
    private ScrollingDateView mDateView;
    private ViewPager mViewPager;
    private TextView mEmptyMessage;
    private SwipeRefreshLayout mRefreshLayout;

    /**
     * The single running load task, kept so that refreshEvents and onStop can cancel it before it
     * writes into the shared lists.
     */
    private PropertyEventsGetTask mEventsGetTask;

    /**
     * Every loaded event, sorted by ascending event date; index 0 is the earliest event and is
     * passed to the widget.
     */
    private ArrayList<PropertyEvent> mEvents;
    private ArrayList<PropertyEvent> mWeekEvents;
    private ArrayList<PropertyEvent> mMonthEvents;
    /**
     * The midnight-truncated date of each event, in the same order as mEvents, used to mark days
     * in the header.
     */
    private ArrayList<Calendar> mEventDates;
    /**
     * Pages in fixed order: 0 all, 1 week, 2 month; onPostExecute assigns lists by these indexes.
     */
    private ArrayList<PropertyEventPage> mPropertyEventPages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lists are created once per fragment instance and cleared and refilled on every load
        // rather than replaced.
        mEvents = new ArrayList<>();
        mEventDates = new ArrayList<>();
        mPropertyEventPages = new ArrayList<>();

        mWeekEvents = new ArrayList<>();
        mMonthEvents = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.fragment_property_events, container, false);

        mDateView = (ScrollingDateView) layout.findViewById(R.id.container_fragment_events_header);
        mDateView.setOnDateSelectedListener(view -> navigateToEventForDate(mDateView.getSelectedDate()));

        mViewPager = (ViewPager) layout.findViewById(R.id.pager_fragment_events_content);
        mEmptyMessage = (TextView) layout.findViewById(R.id.lbl_fragment_events_message);

        mRefreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.refresh_fragment_events_container);
        // Pull-to-refresh starts disabled, so loads normally come from onStart.
        mRefreshLayout.setEnabled(false);
        mRefreshLayout.setOnRefreshListener(this::refreshEvents);

        // Each page starts with its own empty list until the first successful load swaps in the
        // shared lists.
        mPropertyEventPages.clear();
        mPropertyEventPages.add(new PropertyEventPage(getString(R.string.property_events_all), new ArrayList<>()));
        mPropertyEventPages.add(new PropertyEventPage(getString(R.string.property_events_week), new ArrayList<>()));
        mPropertyEventPages.add(new PropertyEventPage(getString(R.string.property_events_month), new ArrayList<>()));

        mViewPager.setAdapter(new ViewAdapter(mPropertyEventPages));
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Shows the empty message only while the selected tab has no events, so it follows
                // the visible tab.
                if (mPropertyEventPages.get(position) != null) {
                    mEmptyMessage.setVisibility(mPropertyEventPages.get(position).mEvents.size() == 0
                            ? View.VISIBLE
                            : View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        TabLayout tabLayout = (TabLayout) layout.findViewById(R.id.tab_fragment_events_links);
        tabLayout.setupWithViewPager(mViewPager);
        tabLayout.setSelectedTabIndicatorColor(
                ColorManager.getInstance().getColor(getContext(), R.color.tertiary));

        // Tab content descriptions are set only in QA builds, tagged with the tab index.
        for (int index = 0; index < tabLayout.getTabCount(); index++) {
            if (Common.IS_QA) {
                tabLayout.getTabAt(index).setContentDescription(
                        String.format(getString(R.string.acc_id_pager_label), index));
            }
        }

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Property.name());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reloads every time the fragment becomes visible, so returning to it shows current
        // events.
        refreshEvents();
    }

    @Override
    public void onResume() {
        super.onResume();

        Common.checkUserInactivity(getActivity());

        // A non-empty title passed in the arguments replaces the default menu title.
        if (getArguments() != null
                && getArguments().containsKey("bundle_key_fragment_title")
                && getArguments().getString("bundle_key_fragment_title") != null
                && !getArguments().getString("bundle_key_fragment_title").isEmpty()) {
            Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
        } else {
            Common.setCustomTitle(getActivity(), getString(R.string.menu_property_events));
        }
    }

    @Override
    public void onStop() {
        try {
            // Cancelling here makes AsyncTask call onCancelled instead of onPostExecute;
            // onCancelled shows no message for a task that is no longer the current one.
            if (mEventsGetTask != null) mEventsGetTask.cancel(true);
            mEventsGetTask = null;
        } catch (Exception e) {
            Common.logException(e);
        }

        super.onStop();
    }

    private void refreshEvents() {
        // Any earlier task is cancelled first so that two loads never fill the lists at the same
        // time.
        if (mEventsGetTask != null) {
            mEventsGetTask.cancel(true);
        }

        mEventsGetTask = new PropertyEventsGetTask();
        mEventsGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Tries the tab being shown first so the user stays on it when it has an event on that day;
     * otherwise walks the tabs in order (all, week, month) and stops at the first one that has a
     * match.
     */
    private void navigateToEventForDate(Calendar date) {
        if (mPropertyEventPages.size() == 0 || date == null) return;

        PropertyEventPage pageToCheck = mPropertyEventPages.get(mViewPager.getCurrentItem());
        if (pageToCheck != null && navigateToEvent(pageToCheck, date)) return;

        for (PropertyEventPage eventPage : mPropertyEventPages) {
            if (navigateToEvent(eventPage, date)) break;
        }
    }

    /**
     * Returns the position of the first event in the list whose day, month and year equal the
     * given date, or -1. Time of day is ignored. Because the lists are sorted, this is the
     * earliest event that day; for events on 3 Mar, 5 Mar, 5 Mar and a date of 5 Mar, the result
     * is 1.
     */
    private int checkPageForDate(ArrayList<PropertyEvent> events, Calendar date) {
        int eventIndex = 0;

        for (PropertyEvent event : events) {
            Calendar eventDate = event.getEventDate();
            boolean isEventSet = (eventDate.get(Calendar.DAY_OF_MONTH) == date.get(Calendar.DAY_OF_MONTH)
                    && eventDate.get(Calendar.MONTH) == date.get(Calendar.MONTH)
                    && eventDate.get(Calendar.YEAR) == date.get(Calendar.YEAR));

            if (isEventSet) {
                return eventIndex;
            } else {
                eventIndex++;
            }
        }

        return -1;
    }

    /**
     * Returns the year that the date's WEEK_OF_YEAR belongs to.
     */
    private static int getWeekYear(Calendar date) {
        int weekOfYear = date.get(Calendar.WEEK_OF_YEAR);
        int month = date.get(Calendar.MONTH);
        if (month == Calendar.DECEMBER && weekOfYear == 1) return date.get(Calendar.YEAR) + 1;
        if (month == Calendar.JANUARY && weekOfYear >= 52) return date.get(Calendar.YEAR) - 1;
        return date.get(Calendar.YEAR);
    }

    /**
     * Switches the pager to the page and scrolls its RecyclerView so the matching event sits at
     * the top. It uses the view the adapter cached for that position. Any exception while doing
     * this is printed and reported as false, so the caller goes on to try the next page.
     */
    private boolean navigateToEvent(PropertyEventPage pageToCheck, Calendar date) {
        try {
            int pageIndex = checkPageForDate(pageToCheck.mEvents, date);
            int viewPagerIndex = mPropertyEventPages.indexOf(pageToCheck);

            if (pageIndex != -1) {
                mViewPager.setCurrentItem(viewPagerIndex);

                ViewAdapter adapter = (ViewAdapter) mViewPager.getAdapter();
                RecyclerView view = (RecyclerView) adapter.getViewForPosition(viewPagerIndex);
                ((LinearLayoutManager) view.getLayoutManager()).scrollToPositionWithOffset(pageIndex, 0);

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Fetches events off the main thread; every failure is recorded on the web-service object or
     * ends in cancellation, and the result is read back on the main thread.
     */
    private class PropertyEventsGetTask extends AsyncTask<Void, Void, Void> {

        private final PropertyEventsGetWs mWebService;

        public PropertyEventsGetTask() {
            mWebService = new PropertyEventsGetWs();
        }

        @Override
        protected void onPreExecute() {
            // A swipe refresh already shows its own spinner, so the progress dialog appears only
            // for other loads.
            if (!mRefreshLayout.isRefreshing()) {
                Common.showProgressDialog(getActivity());
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.getPropertyEvents(getActivity());
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // The view may have been destroyed while the request ran; returning here skips
                // touching views that no longer exist.
                if (getView() == null) return;
                Common.hideProgressDialog(getActivity());
                mRefreshLayout.setRefreshing(false);

                // Clearing before the error checks also empties the pages that share these lists,
                // so a failed load leaves no stale events in the tabs.
                mWeekEvents.clear();
                mMonthEvents.clear();
                mEvents.clear();
                mEventDates.clear();
                mViewPager.setAdapter(new ViewAdapter(mPropertyEventPages));

                // A timeout logs the user out instead of showing an error; an empty error message
                // means the request succeeded.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    mEvents.addAll(mWebService.getEvents());

                    // Sorts ascending by the Date of each event, so every derived list and the
                    // header keep date order.
                    Collections.sort(mEvents, (event1, event2) -> event1.getEventDate().getTime()
                            .compareTo(event2.getEventDate().getTime()));

                    // Today at midnight, used as the reference for the week and month tabs.
                    Calendar currentDate = Calendar.getInstance();
                    if(currentDate !=null) {
                        currentDate.set(Calendar.HOUR_OF_DAY, 0);
                        currentDate.set(Calendar.MINUTE, 0);
                        currentDate.set(Calendar.SECOND, 0);
                        currentDate.set(Calendar.MILLISECOND, 0);
                    }

                    for (PropertyEvent event : mEvents) {
                        Calendar eventDate = event.getEventDate();
                        if (eventDate != null) {
                            // Truncating to midnight makes the header dates compare by day only.
                            eventDate.set(Calendar.HOUR_OF_DAY, 0);
                            eventDate.set(Calendar.MINUTE, 0);
                            eventDate.set(Calendar.SECOND, 0);
                            eventDate.set(Calendar.MILLISECOND, 0);
                            mEventDates.add(eventDate);

                            if (currentDate != null) {
                                // Week membership needs the same WEEK_OF_YEAR and week-year as today,
                                // using the default locale's week rules. For example, an event on
                                // Friday of the current week goes into both the week and the month
                                // list when both fall in the same month.
                                if (eventDate.get(Calendar.WEEK_OF_YEAR) == currentDate.get(Calendar.WEEK_OF_YEAR)
                                        && getWeekYear(eventDate) == getWeekYear(currentDate)) {
                                    mWeekEvents.add(event);
                                }

                                if (eventDate.get(Calendar.MONTH) == currentDate.get(Calendar.MONTH)
                                        && eventDate.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR)) {
                                    mMonthEvents.add(event);
                                }
                            }
                        }
                    }

                    // With no events the header is cleared, and page 0 (now holding an empty list)
                    // shows the empty message.
                    if (mEvents.size() == 0) {
                        mDateView.generateDays(new ArrayList<>());

                        if (mPropertyEventPages.get(0) != null) {
                            mEmptyMessage.setVisibility(mPropertyEventPages.get(0).mEvents.size() == 0 ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        mDateView.setEventDates(mEventDates);

                        // Pages take the fragment's own lists, and a new adapter is set so the
                        // pager rebuilds every page from them.
                        mPropertyEventPages.get(0).mEvents = mEvents;
                        mPropertyEventPages.get(1).mEvents = mWeekEvents;
                        mPropertyEventPages.get(2).mEvents = mMonthEvents;
                        mViewPager.setAdapter(new ViewAdapter(mPropertyEventPages));
                        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                            }

                            @Override
                            public void onPageSelected(int position) {

                                if (mPropertyEventPages.get(position) != null) {
                                    mEmptyMessage.setVisibility(mPropertyEventPages.get(position).mEvents.size() == 0
                                            ? View.VISIBLE
                                            : View.GONE);
                                }
                            }

                            @Override
                            public void onPageScrollStateChanged(int state) {

                            }
                        });
                        mEmptyMessage.setVisibility(mPropertyEventPages.get(mViewPager.getCurrentItem()).mEvents.size() == 0
                                ? View.VISIBLE
                                : View.GONE);
                    }

                    // The widget is given the earliest event, or null when there are none, and is
                    // then asked to refresh.
                    WidgetProvider.setEventText(getActivity(), mEvents != null && mEvents.size() > 0 ? mEvents.get(0) : null);
                    getActivity().runOnUiThread(() -> WidgetProvider.sendRefreshBroadcast(getActivity()));
                } else {
                    // The web service's error message is shown in a snackbar.
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                }
            } catch (Exception e) {
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // A task replaced by a newer load leaves the progress dialog to that load.
                if (mEventsGetTask != this && mEventsGetTask != null) return;
                Common.hideProgressDialog(getActivity());
                // The general error is shown only for the current task while the fragment is still
                // attached, so cancelling from onStop or a refresh shows no error.
                if (mEventsGetTask == this && isAdded()) onAsyncTaskFailed(getString(R.string.err_msg_general));
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        /**
         * Hides the dialog whatever happens, but resets the refresh spinner and shows the snackbar
         * only when a view exists to anchor them.
         */
        private void onAsyncTaskFailed(String errorMessage) {
            try {
                Common.hideProgressDialog(getActivity());
                if (getView() != null) {
                    mRefreshLayout.setRefreshing(false);

                    Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * A tab's title and the events it lists; mEvents is not final because onPostExecute swaps in
     * the loaded lists.
     */
    private static class PropertyEventPage {

        private final String mTitle;
        private ArrayList<PropertyEvent> mEvents;

        PropertyEventPage(String title, ArrayList<PropertyEvent> events) {
            mTitle = title;
            mEvents = events;
        }
    }

    /**
     * Builds one RecyclerView per page and remembers it by position so navigateToEvent can scroll
     * it later.
     */
    private class ViewAdapter extends PagerAdapter {

        private final ArrayList<PropertyEventPage> mPages;
        private final SparseArray<View> mViews;

        public ViewAdapter(ArrayList<PropertyEventPage> pages) {
            mPages = pages;
            mViews = new SparseArray<>();
        }

        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // Each page list gets its own PageViewAdapter over the page's current events list.
            PropertyEventPage page = mPages.get(position);

            RecyclerView view = new RecyclerView(getContext());
            view.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            view.setAdapter(new PageViewAdapter(page.mEvents));

            collection.addView(view, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            // Caching by position is what getViewForPosition reads; entries are only replaced when
            // a position is instantiated again.
            mViews.put(position, view);

            return view;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mPages.get(position).mTitle;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView((View) view);
        }

        View getViewForPosition(int position) {
            return mViews.get(position);
        }

        /**
         * instantiateItem returns the view itself as the key object, so identity comparison is
         * enough.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Binds one event per row: date, HTML description, photo swiper and an add-to-calendar button.
     */
    private class PageViewAdapter extends RecyclerView.Adapter<PageViewAdapter.PageViewHolder> {

        private final ArrayList<PropertyEvent> mPropertyEvents;

        PageViewAdapter(ArrayList<PropertyEvent> events) {
            mPropertyEvents = events;
        }

        @Override
        public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_event, parent, false);
            return new PageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PageViewHolder holder, int position) {
            final PropertyEvent event = mPropertyEvents.get(position);

            // Image sources are taken from the description's HTML for the swiper, and the img tags
            // are then removed from the text so pictures are not shown twice.
            ArrayList<String> photoUrls = Common.getImageSourcesFromHtmlString(event.getDescription());
            // Puts the full weekday name ahead of the localized long date pattern.
            String longformPattern = "EEEE " + Formatter.getLocalizedLongDateFormatPattern(getActivity());

            holder.mDateLabel.setText(event != null ? Formatter.fromCalendarToString(event.getEventDate(), longformPattern) : "");

            holder.mDescriptionLabel.setText(Html.fromHtml(event != null ? event.getDescription().replaceAll("<img[^>]*>", "") : ""));
            // Link taps go through a warning dialog when the resident profile requires one for the
            // URL; returning true means the tap was handled by the dialog, false leaves it to
            // default link handling.
            holder.mDescriptionLabel.setMovementMethod(new InternalLinkMovementMethodExtension(url -> {
                ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

                if (Common.showThirdPartyLinkWarning(getActivity(), url)) {
                    // A missing or empty dialog title becomes an empty string.
                    String dialogTitle = (residentProfile.getThirdPartyLinkDialogTitle() != null
                            && residentProfile.getThirdPartyLinkDialogTitle().length() != 0)
                            ? residentProfile.getThirdPartyLinkDialogTitle()
                            : "";

                    Common.createWarningDialog(getActivity(), dialogTitle, residentProfile.getThirdPartyLinkDialogMessage(),
                            residentProfile.getThirdPartyLinkContinueButtonText(), residentProfile.getThirdPartyLinkCancelButtonText(),
                            (dialog, which) -> {
                                // Only the continue button opens the URL in an external viewer;
                                // cancel just dismisses the dialog.
                                Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                getContext().startActivity(linkIntent);
                            },
                            (dialog, which) -> dialog.dismiss());

                    return true;
                }

                return false;
            }));

            holder.mPhotoSection.setAdapter(new ImageSwiperAdapter(photoUrls, getString(R.string.property_events_photo)));
            holder.mPhotoSection.setVisibility(photoUrls.size() > 0 ? View.VISIBLE : View.GONE);

            holder.mCalendarButton.setVisibility(View.VISIBLE);
            holder.mCalendarButton.setOnClickListener(btnView -> {

                // Opens the device calendar's event editor with the title and description filled
                // in; begin and end times are added only when the event has them.
                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setType("vnd.android.cursor.item/event");
                intent.putExtra(CalendarContract.Events.TITLE, getString(R.string.property_events));
                intent.putExtra(CalendarContract.Events.DESCRIPTION, event.getDescription());
                if(event.getStartTime() != null) {
                    intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getStartTime().getTimeInMillis());
                }
                if(event.getEndTime() != null) {
                    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.getEndTime().getTimeInMillis());
                }
                startActivity(intent);
            });

            // QA builds tag each row's labels with the row position.
            if (Common.IS_QA) {
                holder.mDateLabel.setContentDescription(String.format(getString(R.string.acc_id_event_title), position));
                holder.mDescriptionLabel.setContentDescription(String.format(getString(R.string.acc_id_event_message), position));
            }
        }

        @Override
        public int getItemCount() {
            return mPropertyEvents.size();
        }

        /**
         * Holds the row's views, looked up once when the holder is created and reused on every
         * rebind.
         */
        class PageViewHolder extends RecyclerView.ViewHolder {

            private final TextView mDateLabel;
            private final TextView mDescriptionLabel;
            private final ViewPager mPhotoSection;
            private final View mCalendarButton;

            PageViewHolder(View itemView) {
                super(itemView);

                mDateLabel = (TextView) itemView.findViewById(R.id.lbl_list_item_event_date);
                mDescriptionLabel = (TextView) itemView.findViewById(R.id.lbl_list_item_event_description);
                mPhotoSection = (ViewPager) itemView.findViewById(R.id.pager_list_item_event_photos);
                mCalendarButton = itemView.findViewById(R.id.btn_list_item_event_calendar);
            }
        }
    }
}
