/*
 * Builds a modal popup in code and attaches it straight to the current activity's content view, so
 * constructing one is enough to show it. The type given to the constructor decides the message,
 * the buttons and what a click does. The offer's Yes starts the rewarded video with the result
 * popup to follow, and its No finishes the ad unrewarded. The result popup's OK tells the ad's
 * listener the video finished. The static current names the popup on screen until it closes.
 */
package com.jirbo.adcolony;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The V4VC popups, shown over the app's content on a translucent backing: the offer before a
 * rewarded video, the day's rewards used up, and the result after it.
 */
class AdColonyDialog extends FrameLayout implements View.OnClickListener
{
    /**
     * Dialog types; any value other than pre_popup and maxed_out gets the result text and a single
     * OK.
     */
    static final int pre_popup = 0;
    static final int maxed_out = 1;
    static final int post_popup = 2;

    /**
     * Set when a popup attaches and cleared by close, so it is null while none is shown.
     */
    static AdColonyDialog current;

    String amount;
    int dialog_type;
    AdColonyVideoAd ad;
    Button yes_button;

    AdColonyDialog(String amount_in, int dialog_type_in, AdColonyVideoAd ad_in)
    {
        super(AdColony.activity());
        amount = amount_in;
        dialog_type = dialog_type_in;
        ad = ad_in;

        setBackgroundColor(0x80000000);
        // A clickable backing takes the touches, so they don't reach the app underneath.
        setClickable(true);

        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(0xff303030);
        box.setPadding(24, 24, 24, 24);
        addView(box, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        TextView text = new TextView(getContext());
        text.setTextColor(Color.WHITE);
        if (dialog_type == pre_popup) text.setText("Watch a video to earn " + amount);
        else if (dialog_type == maxed_out) text.setText("You have earned all of today's rewards. Please come back tomorrow.");
        else text.setText("You earned " + amount);
        box.addView(text);

        yes_button = new Button(getContext());
        yes_button.setText(dialog_type == pre_popup ? "Yes" : "OK");
        yes_button.setOnClickListener(this);
        box.addView(yes_button);
        if (dialog_type == pre_popup)
        {
            Button no_button = new Button(getContext());
            no_button.setText("No");
            no_button.setOnClickListener(this);
            box.addView(no_button);
        }

        // Must run on the main thread, as every change to the view tree must.
        ViewGroup content = (ViewGroup) AdColony.activity().findViewById(android.R.id.content);
        content.addView(this, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        current = this;
    }

    void close()
    {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) parent.removeView(this);
        current = null;
    }

    public void onClick(View button)
    {
        // Closing first means current is already null before the ad or listener is called, so a
        // popup they show is not cleared by this one.
        close();
        if (dialog_type == pre_popup)
        {
            // Both buttons come here and are told apart by identity; any view but Yes counts as
            // No.
            if (button == yes_button) ad.showV4VC(ad.listener, AdColony.vc_post_popup);
            else ad.onFinished(false);
        }
        else if (dialog_type == post_popup && ad.listener != null)
        {
            ad.listener.onAdColonyVideoFinished();
        }
    }
}
