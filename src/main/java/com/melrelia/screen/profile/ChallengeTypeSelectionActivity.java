/*
 * Lets the user choose which challenges one profile uses, one category at a time. It finds the
 * profile whose identity matches the id in the intent, groups every active challenge by
 * categoryName, and moves the custom-challenge group to the end. Each row shows a category and how
 * many of the profile's chosen challenges fall in it. Tapping a row opens
 * ChallengeSelectionActivity for that category, and its return redraws the list so the counts stay
 * current. Leaving with fewer than 4 chosen asks for confirmation first.
 */
package com.melrelia.screen.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.melrelia.R;
import com.melrelia.model.Challenge;
import com.melrelia.model.Game;
import com.melrelia.model.Profile;
import com.melrelia.screen.SesameListAdapter;
import com.melrelia.screen.SesameListViewActivity;
import com.melrelia.utility.RequestCodeManager;
import com.evrator.jcube.ArrayUtil;
import com.evrator.jcube.cGlobal;

import java.util.List;

public class ChallengeTypeSelectionActivity extends SesameListViewActivity
{
    public static final int REQUEST_CODE = RequestCodeManager.getRequestCode();

    public static final String PROFILE_KEY = "profile";

    public Profile theProfile;

    List<List<Challenge>> groupedChallengeList;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The intent must carry extras with an int under PROFILE_KEY; the id is matched against
        // every profile from Game until the first equal identity.
        int profileId = getIntent().getExtras().getInt(PROFILE_KEY);
        Profile[] profiles = Game.getSharedInstance().getAllProfiles();
        for (Profile p : profiles)
        {
            if (p.identity == profileId)
            {
                theProfile = p;
                break;
            }
        }

        //group the challenges by category name
        //then move the category of custom challenges to the end of the list
        //so they appear at the bottom
        groupedChallengeList = ArrayUtil.groupArrayByFieldName(Game.getSharedInstance().getAllActiveChallenges(), "categoryName");
        List<Challenge> customChallenges = null;
        for (List<Challenge> candidate : groupedChallengeList)
        {
            // A group counts as the custom one when its first challenge is custom; only the first
            // such group found is moved.
            if (candidate != null && candidate.size() > 0 && candidate.get(0).isCustomChallenge)
            {
                customChallenges = candidate;
                break;
            }
        }
        if (customChallenges != null)
        {
            // Removing and then re-adding the group moves it to the end of the list, so it appears
            // as the last row.
            groupedChallengeList.remove(customChallenges);
            groupedChallengeList.add(customChallenges);
        }

        // groupedChallengeList is filled before the base onCreate runs.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed()
    {
        // With 3 or fewer chosen, the dialog appears: "OK" only dismisses it and keeps the user
        // here, while "Ignore" calls finish() directly instead of the normal back handling.
        if (theProfile.getChallenges().size() < 4)
        {
            new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle("Less than 4 Challenges Selected")
            .setMessage("Challenge mode works best when at least 4 challenges are selected")
            .setPositiveButton("OK",null)
            .setNegativeButton("Ignore", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            })
            .show();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data)
    {
        // Only a return from the category screen triggers a redraw, whatever its result code; the
        // new counts are read from theProfile when rows are rebuilt.
        if (requestCode == ChallengeSelectionActivity.REQUEST_CODE)
        {
            updateListView();
        }
    }

    @Override
    protected void createNavBarUI()
    {
        ((TextView)findViewById(R.id.navBarTitleTextView)).setText("Choose Challenges");
        ((Button)findViewById(R.id.rightNavButton)).setVisibility(View.GONE);
    }

    @Override
    protected SesameListAdapter getListAdapter()
    {
        return new ChallengeTypeSelectionListAdapter();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Intent selectChallengesIntent = new Intent(cGlobal.getApplicationContext(), ChallengeSelectionActivity.class);
        Bundle bundle = new Bundle();
        // The key "profile" has the same value as PROFILE_KEY; the category is taken from the
        // first challenge of the tapped group, since every challenge in a group shares that name.
        bundle.putInt("profile", theProfile.identity);
        bundle.putString("category", groupedChallengeList.get(position).get(0).categoryName);
        selectChallengesIntent.putExtras(bundle);
        this.startActivityForResult(selectChallengesIntent, ChallengeSelectionActivity.REQUEST_CODE);
    }

    private class ChallengeTypeSelectionListAdapter extends SesameListAdapter
    {
        @Override
        public int getCount() {
            return (groupedChallengeList == null) ? 0 : groupedChallengeList.size();
        }

        @Override
        public Object getItem(int position) {
            return (groupedChallengeList == null) ? null : groupedChallengeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View result = super.getView(position, convertView, parent);
            List<Challenge> challengeList = groupedChallengeList.get(position);

            TextView categoryText = (TextView)result.findViewById(R.id.cellLeftTitle);
            categoryText.setText(describeCategoryForChallengeList(challengeList));

            TextView numSelectedText = (TextView)result.findViewById(R.id.cellRightTitle);
            // For example, 3 chosen out of a group of 5 reads "3 selected", and 5 of 5 reads "All
            // selected".
            numSelectedText.setText(describeNumberSelectedOutOfTotal(numChallengesSelectedInList(challengeList), challengeList.size()));

            return result;
        }

        private String describeNumberSelectedOutOfTotal(int numSelected, int total)
        {
            String result;
            // Zero is checked first, so an empty group (0 of 0) reads "None selected" rather than
            // "All selected".
            if (numSelected == 0)
            {
                result =  "None selected";
            }
            else if (numSelected == total)
            {
                result = "All selected";
            }
            else
            {
                result = String.format("%d selected", numSelected);
            }
            return result;
        }
        private String describeCategoryForChallengeList(List<Challenge> challengeList) {
            // An empty group shows a blank title instead of reading from a missing first element.
            return challengeList.isEmpty() ? "" : challengeList.get(0).categoryName;
        }

        /**
         * Counts the profile's chosen challenges whose categoryName equals this group's, matching
         * by name rather than by membership in the group list.
         */
        private int numChallengesSelectedInList(List<Challenge> challengeList)
        {
            int result = 0;

            if (!challengeList.isEmpty())
            {
                String categoryName = challengeList.get(0).categoryName;
                List<Challenge> selectedChallengeList = theProfile.getChallenges();
                for (Challenge c : selectedChallengeList)
                {
                    if (c.categoryName.equals(categoryName))
                        result++;
                }
            }
            return result;
        }

        @Override
        protected int getCellContentLayoutID() { return R.layout.row_left_right_text_content_layout; }
    }
}
