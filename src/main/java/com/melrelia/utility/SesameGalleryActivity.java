/*
 * Shows a grid of seven fixed drawable images under a nav bar titled "Choose an Image", and
 * returns the one the user picks to the activity that started it. onCreate builds the nav-bar
 * frame, inflates the gallery layout into its stub, then attaches SesameGalleryGridAdapter. Each
 * cell's button puts that cell's drawable resource id under CHOSEN_RESOURCE_KEY, sets RESULT_OK
 * and finishes. REQUEST_CODE is taken once from RequestCodeManager when the class is initialised.
 */
package com.melrelia.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrelia.R;
import com.melrelia.screen.SesameActivity;
import com.evrator.jcube.cGlobal;

public class SesameGalleryActivity extends SesameActivity {
    public static final String CHOSEN_RESOURCE_KEY = "sesameGalleryActivityResult";
    /**
     * Assigned in a static initialiser, so the value stays fixed for as long as the class is
     * loaded.
     */
    public static final int REQUEST_CODE = RequestCodeManager.getRequestCode();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_with_navbar);

        TextView navBarTitleTextView = (TextView) findViewById(R.id.navBarTitleTextView);
        navBarTitleTextView.setText("Choose an Image");

        Button rightNavButton = (Button) findViewById(R.id.rightNavButton);
        // The right nav button is hidden, so backing out is the only way to leave without a
        // choice.
        rightNavButton.setVisibility(View.GONE);

        RelativeLayout topNavLayout = (RelativeLayout) findViewById(R.id.topNavLayout);
        topNavLayout.setBackgroundResource(R.drawable.modal_background);

        // Use the stub for content from xml:
        ViewStub stub = (ViewStub)findViewById(R.id.contentStub);
        // The stub must be inflated before the lookup below, because the grid exists only in the
        // inflated layout; looking it up earlier returns null.
        stub.setLayoutResource(R.layout.sesame_gallery_activity);
        stub.inflate();

        GridView theGrid = (GridView) findViewById(R.id.sesame_gallery_activity_grid);
        theGrid.setAdapter(new SesameGalleryGridAdapter());
    }

    private class SesameGalleryGridAdapter extends BaseAdapter {

        /**
         * Must match the cases 0 to 6 in the switch in getView; any position past 6 falls to the
         * default and gets id 0.
         */
        private final int numImages = 7;

        @Override
        public int getCount() {
            return numImages;
        }

        @Override
        public Object getItem(int position) {
            // No item objects are exposed; the choice is made by each cell's button rather than by
            // an item lookup.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View retView = convertView;
            // A recycled cell is reused without inflating, so the image and listener below are
            // reset on every call to match the current position.
            if(retView == null){

                LayoutInflater inflater = (LayoutInflater) cGlobal.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                retView = inflater.inflate(R.layout.sesame_gallery_cell, parent, false);
            }
                // Declared final so the click listener can capture it.
                final int imageId ;

                switch (position) {
                    case 0:
                        imageId = R.drawable.sesame_gallery_01;
                        break;
                    case 1:
                        imageId = R.drawable.sesame_gallery_02;
                        break;
                    case 2:
                        imageId = R.drawable.sesame_gallery_03;
                        break;
                    case 3:
                        imageId = R.drawable.sesame_gallery_04;
                        break;
                    case 4:
                        imageId = R.drawable.sesame_gallery_05;
                        break;
                    case 5:
                        imageId = R.drawable.sesame_gallery_06;
                        break;
                    case 6:
                        imageId = R.drawable.sesame_gallery_07;
                        break;
                    default:
                        // Not reached while getCount stays at 7.
                        imageId = 0;
                        break;

                }
                ImageView image = (ImageView) retView.findViewById(R.id.sesame_gallery_cell_image);
                image.setImageResource(imageId);

                ImageButton button = (ImageButton) retView.findViewById(R.id.sesame_gallery_cell_button);
                // Replaces any listener left from the cell's previous position; for example,
                // position 2 returns the id of sesame_gallery_03.
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent result = new Intent();
                        result.putExtra(CHOSEN_RESOURCE_KEY, imageId);
                        // The result is set before finish so it is delivered to the caller.
                        setResult(Activity.RESULT_OK, result);
                        finish();
                    }
                });

            return retView;
        }
    }
}
