package com.norlavia.android.commons.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

import com.norlavia.android.commons.R;
import com.squareup.picasso.Picasso;

/**
 * Shows one image from its URL full screen.
 */
public class GalleryActivity extends PresenterActivity {

    private static final String EXTRA_IMAGE_URL = "image_url";

    public static Intent newIntent(Context context, String imageUrl) {
        return new Intent(context, GalleryActivity.class).putExtra(EXTRA_IMAGE_URL, imageUrl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.cmns_view_gallery);
        ImageView photoView = findView(R.id.photo_view);
        Picasso.with(this).load(getIntent().getStringExtra(EXTRA_IMAGE_URL)).into(photoView);
    }
}
