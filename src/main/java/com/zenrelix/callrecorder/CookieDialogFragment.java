/*
 * Builds a consent dialog that cannot be cancelled, shows the cookie policy text as clickable HTML
 * and records acceptance only through its OK button. Tapping the message body opens the full terms
 * through CookiePolicy.showTosDetails.
 */
package com.zenrelix.callrecorder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class CookieDialogFragment extends DialogFragment {
    public static final String TAG = "CookieDialogFragment";

    private View.OnClickListener seeMoreLink = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CookiePolicy.showTosDetails(getActivity());
        }
    };

    public static CookieDialogFragment newInstance() {
        return new CookieDialogFragment();
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.eu_cookie_dialog, null);
        TextView languageButton = (TextView) view
                .findViewById(R.id.eu_message);
        String linkText = CookiePolicy.getPolicyText(activity);
        Spanned text = Html.fromHtml(linkText, null, null);

        // Html.fromHtml turns anchor tags into URLSpans, and Linkify.addLinks removes existing
        // URLSpans before adding spans for bare addresses. The loop therefore copies the HTML
        // spans back with their original ranges and flags.
        SpannableString linked = new SpannableString(text);
        Linkify.addLinks(linked, Linkify.ALL);
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            linked.setSpan(span, text.getSpanStart(span), text.getSpanEnd(span),
                    text.getSpanFlags(span));
        }

        languageButton.setText(linked);
        languageButton.setOnClickListener(seeMoreLink);
        // Without LinkMovementMethod the URL spans would not react to taps.
        languageButton.setMovementMethod(LinkMovementMethod.getInstance());

        builder.setView(view);

        builder.setTitle(R.string.eu_consent_title);
        builder.setPositiveButton(R.string.consent_ok_btn,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        CookiePolicy.setTermsAccepted(getActivity());
                    }
                });
        Dialog dialog = builder.create();
        // Both the dialog and the fragment are marked non-cancellable, so back presses and outside
        // touches do not dismiss it; only the positive button closes it.
        dialog.setCancelable(false);
        setCancelable(false);
        return dialog;
    }

}
