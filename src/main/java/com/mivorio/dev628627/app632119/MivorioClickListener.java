/*
 * Starts a view intent for DEVELOPER_PAGE when the view is clicked, and the system picks an app
 * that shows web pages.
 */
package com.mivorio.dev628627.app632119;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the developer page that the About dialog links to.
 */
final class MivorioClickListener implements View.OnClickListener {
    static final String DEVELOPER_PAGE = "http://profiles.example/exampledev";
    private final Context context;

    MivorioClickListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(DEVELOPER_PAGE));
        // The context need not be an Activity, and starting an activity from any other kind of
        // context without this flag throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
