/*
 * Lists the user's own challenges from Game.getMyChallenges(). A fixed header button starts a new
 * challenge, and tapping a row edits that challenge; both open NewOrEditCustomChallengeActivity
 * with a "challenge" id, where 0 means new. An "Edit" nav button appears only when at least one
 * custom challenge exists, and it opens EditCustomChallengeListActivity. When either screen
 * returns, the array is read again and the nav bar is rebuilt, so the Edit button follows the new
 * count.
 */
package com.melrelia.screen.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melrelia.R;
import com.melrelia.model.Challenge;
import com.melrelia.model.Game;
import com.melrelia.screen.SesameListAdapter;
import com.melrelia.screen.SesameListViewActivity;
import com.melrelia.utility.GreyOnTouchListener;
import com.evrator.jcube.DisplayUtil;
import com.evrator.jcube.cGlobal;

import java.util.ArrayList;

public class CustomChallengeListActivity extends SesameListViewActivity
{
    private Challenge[] customChallenges;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // createNavBarUI is called again here once customChallenges is loaded, because it decides
        // whether the Edit button shows from that array.
        customChallenges = Game.getSharedInstance().getMyChallenges();
        createNavBarUI();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Reading the item through the ListView rather than indexing customChallenges accounts for
        // the header row, which shifts row positions by one.
        newOrEditChallenge((Challenge)parent.getItemAtPosition(position));
    }

    @Override
    protected void createNavBarUI()
    {
        ((TextView)findViewById(R.id.navBarTitleTextView)).setText("My Challenges");
        // A null or empty array hides the button with INVISIBLE, which keeps its space in the nav
        // bar.
        if (customChallenges == null || customChallenges.length <= 0)
        {
            ((Button)findViewById(R.id.rightNavButton)).setVisibility(View.INVISIBLE);
        }
        else
        {
            Button rightNavButton = (Button)findViewById(R.id.rightNavButton);
            rightNavButton.setVisibility(View.VISIBLE);
            rightNavButton.setBackgroundResource(R.drawable.green_button);
            rightNavButton.setText("Edit");
            rightNavButton.setOnTouchListener(new GreyOnTouchListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    Intent editCustomChallengesIntent = new Intent(cGlobal.getApplicationContext(), EditCustomChallengeListActivity.class);
                    CustomChallengeListActivity.this.startActivityForResult(editCustomChallengesIntent, EditCustomChallengeListActivity.REQUEST_CODE);
                }
            }));
        }

    }

    @Override
    protected SesameListAdapter getListAdapter()
    {
        return new CustomChallengeListAdapter();
    }

    @Override
    protected ArrayList<ListView.FixedViewInfo> getHeaderListView()
    {
        // Sizes are given in display pixels and converted, so the 249 by 39 button scales with
        // screen density.
        final int headerWidth = DisplayUtil.displayPixelsToPixels(249);
        final int headerHeight = DisplayUtil.displayPixelsToPixels(39);
        Button headerButton = new Button(this);
        headerButton.setBackgroundResource(R.drawable.bt_create_challenge);
        headerButton.setLayoutParams(new AbsListView.LayoutParams(headerWidth, headerHeight));
        LinearLayout headerView = new LinearLayout(this);
        headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        headerView.setPadding(0, DisplayUtil.displayPixelsToPixels(24), 0, DisplayUtil.displayPixelsToPixels(14));
        headerView.setGravity(Gravity.CENTER_HORIZONTAL);
        headerView.addView(headerButton);
        headerButton.setOnTouchListener(new GreyOnTouchListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                newOrEditChallenge(null);
            }
        }));
        ArrayList<ListView.FixedViewInfo> headerList = new ArrayList<ListView.FixedViewInfo>();
        ListView.FixedViewInfo headerInfo = getListView().new FixedViewInfo();
        // The header row is not selectable as a list item; taps reach only the button's own
        // listener, which opens the screen for a new challenge.
        headerInfo.isSelectable = false;
        headerInfo.view = headerView;
        headerList.add(headerInfo);
        return headerList;
    }

    private void newOrEditChallenge(Challenge c)
    {
        Intent newOrEditChallengeIntent = new Intent(cGlobal.getApplicationContext(), NewOrEditCustomChallengeActivity.class);
        Bundle bundle = new Bundle();
        if (c == null)
        {
            bundle.putInt("challenge", 0); //0 means new challenge
        }
        else
        {
            bundle.putInt("challenge", c.identity);
        }
        newOrEditChallengeIntent.putExtras(bundle);
        startActivityForResult(newOrEditChallengeIntent, NewOrEditCustomChallengeActivity.REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data)
    {
        // The result code is ignored, so both a save and a cancel from either screen reload the
        // list and the nav bar.
        if (requestCode == NewOrEditCustomChallengeActivity.REQUEST_CODE
            || requestCode == EditCustomChallengeListActivity.REQUEST_CODE)
        {
            updateListView();
            createNavBarUI();
        }
    }

    @Override
    protected void updateListView()
    {
        // The array is read again before the base refresh so the adapter counts and draws from the
        // current challenges.
        customChallenges = Game.getSharedInstance().getMyChallenges();
        super.updateListView();
    }

    private class CustomChallengeListAdapter extends SesameListAdapter
    {
        @Override
        public int getCount() {
            return (customChallenges == null) ? 0 : customChallenges.length;
        }

        @Override
        public Challenge getItem(int position) {
            return (customChallenges == null) ? null : customChallenges[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View result = super.getView(position, convertView, parent);
            Challenge challenge = getItem(position);

            TextView challengeNameText = (TextView)result.findViewById(R.id.cellTitleTextView);
            // Rows show only the challenge name; row taps reach onItemClick, which edits that
            // challenge.
            challengeNameText.setText(challenge.name);

            return result;
        }

        @Override
        protected int getCellContentLayoutID() { return R.layout.row_text_content_layout; }
    }
}
