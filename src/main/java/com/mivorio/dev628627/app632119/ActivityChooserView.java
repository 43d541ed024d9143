package com.mivorio.dev628627.app632119;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;

import com.actionbarsherlock.view.ActionProvider;

/**
 * The share button on the action bar. Without its popup, a tap starts the most recently chosen
 * share target; the provider's sub menu lists all of them.
 */
final class ActivityChooserView extends ImageButton implements View.OnClickListener {
    private ActivityChooserModel model;
    private ActionProvider provider;
    private boolean popupEnabled = true;

    ActivityChooserView(Context context) {
        super(context);
        setOnClickListener(this);
        setVisibility(View.GONE);
    }

    void setActivityChooserModel(ActivityChooserModel model) {
        this.model = model;
    }

    void setExpandButtonDrawable(Drawable drawable) {
        setImageDrawable(drawable);
    }

    void setActionProvider(ActionProvider provider) {
        this.provider = provider;
    }

    /**
     * Shows the button.
     */
    void expand() {
        setVisibility(View.VISIBLE);
    }

    void disablePopup() {
        popupEnabled = false;
    }

    @Override
    public void onClick(View view) {
        if (!popupEnabled && model != null) {
            Intent intent = model.chooseActivity(0);
            if (intent != null) {
                getContext().startActivity(intent);
            }
        }
    }
}
