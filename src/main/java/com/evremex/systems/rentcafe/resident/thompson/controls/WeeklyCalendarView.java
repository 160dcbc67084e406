/*
 * Pairs a horizontal strip of seven day cells with a seven-page pager whose page content comes
 * from a caller-supplied callback. Both sides share mSelectedIndex. Tapping a cell sets it, moves
 * the dot and turns the pager; a swipe reaches onPageSelected, which sets it and moves the dot.
 * Page 0 is Sunday and 6 is Saturday, while showDayOfWeek takes a 1-based number. Set the callback
 * before the pager first builds its pages, or call notifyDataSetChanged afterwards, because pages
 * built without it are blank Views.
 */
package com.evremex.systems.rentcafe.resident.thompson.controls;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

public class WeeklyCalendarView extends LinearLayout {
    private WeeklyCalendarViewCallback mCallback;

    private final RecyclerView mWeekDayRecycleView;
    private final ViewPager mContentPagerView;

    /**
     * Index 0 to 6 of the selected day, shared by the header strip and the pager; it starts on the
     * first cell.
     */
    private int mSelectedIndex = 0;

    public void setCallback(WeeklyCalendarViewCallback callback) {
        mCallback = callback;
    }

    /**
     * Because ContentViewAdapter reports POSITION_NONE for every page, this makes the pager drop
     * and rebuild its current pages, asking the callback for fresh views.
     */
    public void notifyDataSetChanged() {
        if (mContentPagerView.getAdapter() != null) {
            mContentPagerView.getAdapter().notifyDataSetChanged();
        }
    }

    public WeeklyCalendarView(Context context) {
        this(context, null);
    }

    public WeeklyCalendarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeeklyCalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.view_weekly_calendar, this);

        mWeekDayRecycleView = findViewById(R.id.section_view_weekly_calendar_header);
        mWeekDayRecycleView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        mWeekDayRecycleView.setAdapter(new WeekDayViewAdapter());
        mWeekDayRecycleView.setHorizontalScrollBarEnabled(false);
        mWeekDayRecycleView.setVerticalScrollBarEnabled(false);

        mContentPagerView = findViewById(R.id.section_view_weekly_calendar_content);
        mContentPagerView.setAdapter(new ContentViewAdapter());
        mContentPagerView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int i) {
                // The guard keeps the shared index within the seven header cells.
                if (i >= 0 && i < 7) {
                    mSelectedIndex = i;
                    updateWeeklyCalendarSelectedDayView();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * Takes each index i from 0 up to the number of attached children and looks it up by adapter
     * position. Cells not currently laid out return null and are skipped; they get the right dot
     * when onBindViewHolder binds them later.
     */
    private void updateWeeklyCalendarSelectedDayView(){
        if (mWeekDayRecycleView != null && mWeekDayRecycleView.getLayoutManager() != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) mWeekDayRecycleView.getLayoutManager();

            for (int i = 0; i < layoutManager.getChildCount(); i++) {
                View itemView =  layoutManager.findViewByPosition(i);
                if (itemView != null) {
                    View dotIndicatorView = itemView.findViewById(R.id.img_view_weekly_calendar_view);
                    if (dotIndicatorView != null) {
                        dotIndicatorView.setVisibility(i == mSelectedIndex ? VISIBLE : INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Takes 1 for Sunday up to 7 for Saturday and shifts to the 0-based page; for example 4
     * selects page 3, Wednesday. Out-of-range values are ignored. When the page actually changes,
     * the dot follows through onPageSelected.
     */
    public void showDayOfWeek(int dayOfWeek) {
        if (dayOfWeek >= 1 && dayOfWeek <= 7 && mContentPagerView != null) {
            mContentPagerView.setCurrentItem((dayOfWeek - 1));
        }
    }

    /**
     * Maps the pager's current page back to a day; page 0, and any index outside 1 to 6, yields
     * Sunday.
     */
    public Common.DayOfWeek getCurrentDayOfWeek() {
        int currentIndex = mContentPagerView.getCurrentItem();
        Common.DayOfWeek dayOfWeek = Common.DayOfWeek.Sunday;
        if (currentIndex == 1) {
            dayOfWeek = Common.DayOfWeek.Monday;
        } else if (currentIndex == 2) {
            dayOfWeek = Common.DayOfWeek.Tuesday;
        } else if (currentIndex == 3) {
            dayOfWeek = Common.DayOfWeek.Wednesday;
        } else if (currentIndex == 4) {
            dayOfWeek = Common.DayOfWeek.Thursday;
        } else if (currentIndex == 5) {
            dayOfWeek = Common.DayOfWeek.Friday;
        } else if (currentIndex == 6) {
            dayOfWeek = Common.DayOfWeek.Saturday;
        }
        return dayOfWeek;
    }

    private class WeekDayViewAdapter extends RecyclerView.Adapter<WeekDayViewAdapter.DateHolder> {
        private class DateHolder extends RecyclerView.ViewHolder {
            private final TextView mDayLabel;
            private final View mDotIndicator;
            private final View mItemView;

            DateHolder(View itemView) {
                super(itemView);

                mItemView = itemView;
                // Every cell is at least one seventh of the screen width in both directions, so
                // the seven cells roughly fill the strip.
                mItemView.setMinimumWidth(mViewSize);
                mItemView.setMinimumHeight(mViewSize);
                mDayLabel = itemView.findViewById(R.id.lbl_view_weekly_calendar_item);
                mDotIndicator = itemView.findViewById(R.id.img_view_weekly_calendar_view);
                // mutate gives this cell's background its own drawable state, so the tint does not
                // leak to other views sharing the same drawable. SRC_IN keeps the dot's shape and
                // replaces its colour with the secondary colour.
                mDotIndicator.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
            }
        }

        /**
         * Abbreviated day names indexed 0 to 6; the array needs at least seven entries for
         * onBindViewHolder to read.
         */
        private final String[] mDayOfWeekAbbr = getContext().getResources().getStringArray(R.array.day_of_week_abbr_min);
        private final int mViewSize;

        public WeekDayViewAdapter() {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            // Integer division of the screen width: on a 1080-pixel wide screen each cell gets 154
            // pixels, 2 pixels short of the full width.
            mViewSize = displayMetrics.widthPixels / 7;
        }

        @NonNull
        @Override
        public DateHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            return new DateHolder(LayoutInflater.from(getContext()).inflate(R.layout.view_weekly_calendar_item, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(@NonNull DateHolder dateHolder, int i) {
            dateHolder.mDotIndicator.setVisibility(i == mSelectedIndex ? VISIBLE : INVISIBLE);
            dateHolder.mDayLabel.setText(i < getItemCount() ? mDayOfWeekAbbr[i].toUpperCase() : "");
            // The listener captures the bound position i, so a tap selects that day and turns the
            // pager. The pager then also calls onPageSelected with the same index.
            dateHolder.mItemView.setOnClickListener(view -> {
                mSelectedIndex = i;
                updateWeeklyCalendarSelectedDayView();

                if (mContentPagerView != null) {
                    if (i >= 0 && i < 7) {
                        mContentPagerView.setCurrentItem(i);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return 7;
        }
    }

    private class ContentViewAdapter extends PagerAdapter {

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Tells the pager that no existing page stays valid, which is what makes
            // notifyDataSetChanged re-create every page.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return 7;
        }

        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View itemView = null;
            if (mCallback != null) {
                // The callback may return null, in which case an empty View fills the page
                // instead.
                itemView = mCallback.getWeeklyCalendarContentViewAtIndex(position);
            }

            if (itemView == null) {
                itemView = new View(getContext());
            }
            // The page fills the pager in both directions.
            container.addView(itemView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            return itemView;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View)object);
        }
    }

    /**
     * Supplies the content for page index 0 (Sunday) to 6 (Saturday). It is called again for each
     * rebuilt page after notifyDataSetChanged, and a returned view still attached to another
     * parent would make addView throw.
     */
    public interface WeeklyCalendarViewCallback {
        View getWeeklyCalendarContentViewAtIndex(int index);
    }
}
