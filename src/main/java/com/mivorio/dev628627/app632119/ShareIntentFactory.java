/*
 * Builds a plain text ACTION_SEND intent whose text is the listening_to string formatted with the
 * app's name.
 */
package com.mivorio.dev628627.app632119;

import android.content.Context;
import android.content.Intent;

/**
 * Builds the plain text intent the dashboard shares.
 */
final class ShareIntentFactory {
    private ShareIntentFactory() {
    }

    static Intent createShareIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT,
                context.getString(R.string.listening_to, context.getString(R.string.app_name)));
        return intent;
    }
}
