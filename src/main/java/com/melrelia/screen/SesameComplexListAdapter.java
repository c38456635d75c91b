/*
 * Builds list rows that together look like one rounded group. Each row is a shared frame layout
 * with the subclass's content inflated into its stub. A row's background, height and content
 * margins depend on whether it is first, last or in between. When a click listener is given, a
 * touch listener on one subclass-chosen area highlights the row on press and reports a click on
 * release.
 */
package com.melrelia.screen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.melrelia.R;
import com.evrator.jcube.DisplayUtil;
import com.evrator.jcube.cGlobal;

abstract public class SesameComplexListAdapter extends SesameListAdapter {

    /**
     * Must name a view inside the inflated cell. getView looks it up on every bind when a click
     * listener is set and uses it without a null check.
     */
    protected abstract int getSelectionTouchAreaID();

    private AdapterView.OnItemClickListener onItemClickListener = null;

    public SesameComplexListAdapter(AdapterView.OnItemClickListener clickListener) {
        onItemClickListener = clickListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater;
        View cellView = convertView;

        // A view is inflated only when none is recycled. A recycled view already holds the content
        // layout, so each view's stub is inflated just once.
        if (cellView == null) {
            inflater = (LayoutInflater)cGlobal.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            cellView = inflater.inflate(R.layout.row_cell, parent, false);

            // Inflate contents and insert into stub
            ViewStub viewStub = (ViewStub)cellView.findViewById(R.id.cellContentStub);
            viewStub.setLayoutResource(getCellContentLayoutID());
            viewStub.inflate();
        }

        RelativeLayout contentBorderView = (RelativeLayout)cellView.findViewById(R.id.contentBorderView);
        RelativeLayout.LayoutParams contentBorderParams = (RelativeLayout.LayoutParams)contentBorderView.getLayoutParams();
        // Both margins are reset on every bind because a recycled view may still carry the 28
        // margin it had as a first or last row.
        contentBorderParams.bottomMargin = DisplayUtil.displayPixelsToPixels(0);
        contentBorderParams.topMargin = DisplayUtil.displayPixelsToPixels(0);

        final View cellReference = cellView;

        // Set background and height by position
        if (position == 0) {
            // First cell, use top background
            if (hasDivider().booleanValue()) {
                // First and last rows are 114 tall with a 28 margin on their outer side, and
                // middle rows are 80 tall with no margin. For three rows, position 0 is top, 1 is
                // middle and 2 is bottom. A single row matches position 0 first, so it gets top
                // styling only.
                cellView.setBackgroundResource(R.drawable.cell_top_background_with_divider_selector);
            }
            else {
                cellView.setBackgroundResource(R.drawable.cell_top_background_selector);
            }
            cellView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayUtil.displayPixelsToPixels(114)));
            contentBorderParams.topMargin = DisplayUtil.displayPixelsToPixels(28);

        }
        else if (position == getCount() - 1) {
            // Last cell, use bottom background
            if (hasDivider().booleanValue()) {
                cellView.setBackgroundResource(R.drawable.cell_bottom_background_with_divider_selector);
            }
            else {
                cellView.setBackgroundResource(R.drawable.cell_bottom_background_selector);
            }
            cellView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayUtil.displayPixelsToPixels(114)));
            contentBorderParams.bottomMargin = DisplayUtil.displayPixelsToPixels(28);

        }
        else {
            // Use middle background
            if (hasDivider().booleanValue()) {
                cellView.setBackgroundResource(R.drawable.cell_middle_background_with_divider_selector);
            }
            else {
                cellView.setBackgroundResource(R.drawable.cell_middle_background_selector);
            }
            cellView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayUtil.displayPixelsToPixels(80)));
        }

        // Selection
        cellView.setSelected(false);
        // Clearing the selection matters because a recycled view may still be highlighted from an
        // earlier touch.
        contentBorderView.setLayoutParams(contentBorderParams);

        if (onItemClickListener != null) {
            View touchableSelectionArea = cellView.findViewById(getSelectionTouchAreaID());
            // Each bind installs a new listener that replaces the previous one, so a recycled view
            // reports the position it now shows.
            touchableSelectionArea.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean touchHandled = false;

                    // Returning true for the down event lets the view receive the later move, up
                    // and cancel events of the same gesture.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        cellReference.setSelected(true);
                        touchHandled = true;
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP ||
                            event.getAction() == MotionEvent.ACTION_CANCEL ||
                            event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        cellReference.setSelected(false);

                        // Only an up event counts as a click
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // The listener gets null as the parent view; only the row view,
                            // position and id are passed.
                            onItemClickListener.onItemClick(null, cellReference, position, getItemId(position));
                            touchHandled = true;
                        }
                    }
                    else {
                        // Any other action, such as a move, clears the highlight and reports the
                        // event as unhandled.
                        cellReference.setSelected(false);
                    }

                    return touchHandled;
                }
            });
        }

        return cellView;
    }
}
