/*
 * Shows the user's custom challenges with a checkbox on each row and a "Delete Selected" nav
 * button that is visible only while at least one box is ticked. Ticks live in the adapter's
 * boolean array, one per challenge. Each checkbox's listener updates that array and then calls
 * recheckNavButtonUI. Deleting a ticked challenge removes its audio and image files, soft-deletes
 * it in Game, saves, and closes with RESULT_OK. The content layout is inflated into the nav-bar
 * layout's ViewStub before the list is set up, and each row's background and height depend on
 * whether it is the only, first, last or a middle row.
 */
package com.melrelia.screen.profile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrelia.R;
import com.melrelia.model.Challenge;
import com.melrelia.model.Game;
import com.melrelia.screen.SesameActivity;
import com.melrelia.utility.GreyOnTouchListener;
import com.melrelia.utility.RequestCodeManager;
import com.evrator.jcube.DisplayUtil;
import com.evrator.jcube.cGlobal;

import java.io.File;

public class EditCustomChallengeListActivity extends SesameActivity
{
    private Challenge[] customChallenges;

    public static final int REQUEST_CODE = RequestCodeManager.getRequestCode();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The challenges must be loaded before createListUI, which reads the array's length and
        // hands it to the adapter.
        customChallenges = Game.getSharedInstance().getMyChallenges();

        // setContentView has to come first so the nav bar views and the content stub can be found;
        // the stub must be inflated before createListUI looks up the list inside it.
        setContentView(R.layout.layout_with_navbar);
        createNavBarUI();

        ((RelativeLayout)findViewById(R.id.topNavLayout)).setBackgroundResource(R.drawable.modal_background);

        ViewStub viewStub = (ViewStub)findViewById(R.id.contentStub);
        viewStub.setLayoutResource(R.layout.edit_custom_challenge_list_activity);
        viewStub.inflate();

        createListUI();
    }

    private void createNavBarUI()
    {
        ((TextView)findViewById(R.id.navBarTitleTextView)).setText("Edit My Challenges");
        Button rightNavButton = (Button)findViewById(R.id.rightNavButton);
        // The button starts hidden and is shown by recheckNavButtonUI once a box is ticked.
        rightNavButton.setVisibility(View.INVISIBLE);
        rightNavButton.setBackgroundResource(R.drawable.yellow_button);
        rightNavButton.setText("Delete Selected");
        rightNavButton.setOnTouchListener(
            new GreyOnTouchListener(
                new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        ListView list = (ListView)findViewById(R.id.edit_custom_challenge_list_activity_list);
                        EditCustomChallengeListAdapter listAdapter = (EditCustomChallengeListAdapter)list.getAdapter();
                        // Tick indices match adapter positions, so tick i refers to getItem(i).
                        boolean[] selectedData = listAdapter.ticks;
                        for (int i = 0; i < selectedData.length; i++)
                        {
                            if (selectedData[i])
                            {
                                Challenge challengeToDelete = (Challenge)listAdapter.getItem(i);
                                //delete any file that was associated with this challenge
                                if (challengeToDelete.audioPath != null)
                                {
                                    // Files are removed only when a path is set; the boolean
                                    // returned by File.delete is not checked, so a missing file
                                    // does not stop the soft delete.
                                    File audioFile = new File(challengeToDelete.getFullAudioPath());
                                    audioFile.delete();
                                }
                                if (challengeToDelete.imagePath != null)
                                {
                                    File imageFile = new File(challengeToDelete.getFullImagePath());
                                    imageFile.delete();
                                }
                                // The challenge is soft-deleted in Game and then saved, so the
                                // removal persists.
                                Game.getSharedInstance().softDeleteCustomChallenge(challengeToDelete);
                                Game.getSharedInstance().save();

                                Intent result = new Intent();
                                // The calling list reloads on this request code whatever the
                                // result, so RESULT_OK carries no extra data.
                                setResult(RESULT_OK, result);
                                EditCustomChallengeListActivity.this.finish();
                            }
                        }
                    }
                }
            )
        );
    }

    private void createListUI()
    {
        ListView list = (ListView)findViewById(R.id.edit_custom_challenge_list_activity_list);
        list.setDividerHeight(0);
        list.setCacheColorHint(Color.TRANSPARENT);
        // With exactly one challenge, 20 display pixels of top padding are added, because that
        // single row uses a different, shorter background.
        if (customChallenges.length == 1)
        {
            //if there is only one challenge, add a gap at the top of the list
            list.setPadding(0,DisplayUtil.displayPixelsToPixels(20),0,0);
        }
        list.setAdapter(new EditCustomChallengeListAdapter(customChallenges));
        // The empty click listener means row taps do nothing; selection happens only through the
        // checkboxes.
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
            }
        });
    }

    /**
     * Counts the true entries; for example, ticks of [false, true, true] give 2, which shows the
     * button, and all false hides it.
     */
    public void recheckNavButtonUI(boolean[] ticks)
    {
        int numTicks = 0;
        for (boolean b : ticks)
        {
            if (b)
                numTicks++;
        }
        Button rightNavButton = (Button)findViewById(R.id.rightNavButton);
        if (numTicks > 0)
        {
            rightNavButton.setVisibility(View.VISIBLE);
        }
        else
        {
            rightNavButton.setVisibility(View.INVISIBLE);
        }
    }

    private class EditCustomChallengeListAdapter extends BaseAdapter
    {
        /**
         * This array shadows the activity's field but holds the same reference passed in at
         * construction.
         */
        private Challenge[] customChallenges;
        public boolean[] ticks;

        public EditCustomChallengeListAdapter(Challenge[] customChallenges)
        {
            this.customChallenges = customChallenges;
            // When the array is null, ticks stays null and getCount returns 0, so no rows are
            // built that would read it.
            if (this.customChallenges != null)
                ticks = new boolean[this.customChallenges.length];
        }

        public int getCount() {
            return (customChallenges == null) ? 0 : customChallenges.length;
        }

        public Object getItem(int position) {
            return (customChallenges == null) ? null : customChallenges[position];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            Challenge challenge = customChallenges[position];

            View result;
            if (convertView == null)
            {
                result = ((LayoutInflater) cGlobal.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.edit_custom_challenge_cell, parent, false);

                CheckBox cellCheckBox = (CheckBox)result.findViewById(R.id.edit_custom_challenge_cell_checkBox);
                // The checkbox tag holds the row position so the shared listener can find which
                // tick to update. It is set below on every call, as cells are recycled.
                cellCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // Each checkbox's tag holds its current row position, so the listener
                        // writes the matching tick before refreshing the nav button.
                        if (ticks != null)
                            ticks[(Integer)buttonView.getTag()] = isChecked;

                        recheckNavButtonUI(ticks);
                    }
                });
            }
            else
            {
                result = convertView;
            }
            CheckBox cellCheckBox = (CheckBox)result.findViewById(R.id.edit_custom_challenge_cell_checkBox);
            // The tag must be set before setChecked, because setChecked fires the listener
            // whenever a recycled box changes state, and that write must land on the new position.
            cellCheckBox.setTag(position);
            cellCheckBox.setChecked(ticks[position]);

            // These are 34 and 20 display pixels: 34 pads the divider side of the first and last
            // rows, and 20 insets the text on the left and the checkbox on the right.
            final int tshDivider = DisplayUtil.displayPixelsToPixels(34);
            final int lrPadding = DisplayUtil.displayPixelsToPixels(20);

            //set the challenge name text
            TextView challengeNameText = (TextView)result.findViewById(R.id.edit_custom_challenge_cell_text);
            challengeNameText.setText(challenge.name);

            final LinearLayout challengeNameTextLayout = (LinearLayout)result.findViewById(R.id.edit_custom_challenge_cell_text_layout);
            final LinearLayout challengeSelectionLayout = (LinearLayout)result.findViewById(R.id.edit_custom_challenge_cell_tick_layout);

            //set the background depending on position..
            //i.e. if it is the first or last cell
            if (position == 0)
            {
                // Position 0 is tested before the last position, so a one-row list gets the single
                // style (100 high) rather than top or bottom. For three challenges, the heights
                // are 114, 80 and 114.
                if (this.getCount() == 1)
                {
                    result.setBackgroundResource(R.drawable.shadow_table_single);
                    result.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, DisplayUtil.displayPixelsToPixels(100)));
                    challengeNameTextLayout.setPadding(lrPadding,0,0,0);
                    challengeSelectionLayout.setPadding(0,0,lrPadding,0);
                }
                else
                {
                    result.setBackgroundResource(R.drawable.shadow_table_top_withdivider);
                    result.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, DisplayUtil.displayPixelsToPixels(114)));
                    challengeNameTextLayout.setPadding(lrPadding,tshDivider,0,0);
                    challengeSelectionLayout.setPadding(0,tshDivider,lrPadding,0);
                }
            }
            else if (position == (customChallenges.length-1))
            {
                // The last row is 114 high, with the 34-pixel padding at the bottom instead of the
                // top.
                result.setBackgroundResource(R.drawable.shadow_table_bottom_withdivider);
                result.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, DisplayUtil.displayPixelsToPixels(114)));
                challengeNameTextLayout.setPadding(lrPadding,0,0,tshDivider);
                challengeSelectionLayout.setPadding(0,0,lrPadding,tshDivider);
            }
            else
            {
                result.setBackgroundResource(R.drawable.shadow_table_center_withdivider);
                // Middle rows are 80 high with no vertical padding, only the 20-pixel side insets.
                result.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, DisplayUtil.displayPixelsToPixels(80)));
                challengeNameTextLayout.setPadding(lrPadding,0,0,0);
                challengeSelectionLayout.setPadding(0,0,lrPadding,0);
            }
            return result;
        }
    }

}
