package com.mivorio.dev628627.app632119;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogHelper {
    static AlertDialog createAboutDialog(Context context) {
        String name = context.getString(R.string.app_name);
        CharSequence title = context.getString(R.string.about_dialog_title, name);
        // The same themed context inflates the content and builds the dialog, so the AboutDialog
        // style applies to both.
        ContextThemeWrapper themedContext = new ContextThemeWrapper(context, R.style.AboutDialog);
        View contentView = View.inflate(themedContext, R.layout.about_dialog, null);
        TextView textView = (TextView) contentView.findViewById(R.id.app_version);
        if (textView != null) {
            // The version name is put into the format string first and the result is then parsed
            // as HTML, so markup in the resource renders; a failed package lookup gives an empty
            // version.
            String msg = context.getString(R.string.about_dialog_app_version, getAppVersion(context));
            textView.setText(Html.fromHtml(msg));
        }
        textView = (TextView) contentView.findViewById(R.id.app_developer);
        if (textView != null) {
            // LinkMovementMethod makes the anchor in the HTML respond to taps; without it the link
            // is drawn but does nothing.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            String developedBy = "<b><a href=\"http://profiles.example/exampledev\">Example Apps</a></b>";
            CharSequence sequence = Html.fromHtml(context.getString(R.string.about_dialog_developed_by,
                    developedBy));
            textView.setText(sequence);
            textView.setVisibility(View.VISIBLE);
        }
        textView = (TextView) contentView.findViewById(R.id.build_version);
        if (textView != null) {
            textView.setText(context.getString(R.string.about_dialog_build_version, "4.6.2/336"));
        }
        textView = (TextView) contentView.findViewById(R.id.copyright);
        if (textView != null) {
            textView.setText(context.getString(R.string.about_dialog_copyright, "2016"));
        }
        // One listener instance is shared by the logo and the banner views.
        MivorioClickListener listener = new MivorioClickListener(context);
        View separator = contentView.findViewById(R.id.about_separator);
        if (separator != null) {
            // The separator and the custom text view are always hidden in this dialog.
            separator.setVisibility(View.GONE);
        }
        textView = (TextView) contentView.findViewById(R.id.about_mivorio);
        if (textView != null) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            String mivorioLink = "<b><a href=\"http://profiles.example/exampledev\">Mivorio</a></b>";
            String mivorioUpsell = context.getString(R.string.about_dialog_mivorio_blurb, mivorioLink);
            textView.setText(Html.fromHtml(mivorioUpsell));
        }
        View view = contentView.findViewById(R.id.mivorio_logo);
        if (view != null) {
            view.setOnClickListener(listener);
        }
        view = contentView.findViewById(R.id.mivorio_banner);
        if (view != null) {
            view.setOnClickListener(listener);
        }
        textView = (TextView) contentView.findViewById(R.id.custom_text);
        if (textView != null) {
            textView.setVisibility(View.GONE);
        }
        // Analytics is set up before its notice rule is queried and before the event below is
        // logged.
        Analytics.init(context);
        view = contentView.findViewById(R.id.analytics_notice);
        if (view != null) {
            view.setVisibility(Analytics.shouldShowNotice(context) ? View.VISIBLE : View.GONE);
        }
        Analytics.logEvent("About Dialog", "Shown");
        // The OK button has no listener, so pressing it just dismisses the dialog; create()
        // returns the dialog without showing it.
        return new AlertDialog.Builder(themedContext)
                .setTitle(title)
                .setView(contentView)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.drawable.ic_launcher_icon)
                .create();
    }

    /**
     * Sets the notice's visibility again on an existing dialog; when analytics is disabled the
     * notice keeps whatever visibility it has.
     */
    static void refreshAnalyticsNotice(Dialog dialog) {
        if (Analytics.isEnabled()) {
            View notice = dialog.findViewById(R.id.analytics_notice);
            if (notice != null) {
                notice.setVisibility(Analytics.shouldShowNotice(dialog.getContext()) ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Returns the installed version name, or an empty string when the package lookup fails;
     * versionName itself may still be null.
     */
    private static String getAppVersion(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException ignore) { }
        return versionName;
    }
}
