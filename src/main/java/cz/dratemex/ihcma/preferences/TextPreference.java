/*
 * Edit-text preference that shows its current value as the summary. The value is masked with
 * password dots when the key equals the SIP password key, and the summary is refreshed after a
 * confirmed edit.
 */
package cz.dratemex.ihcma.preferences;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import cz.dratemex.ihcma.R;

public class TextPreference extends EditTextPreference
{

    /**
     * Summary view from the latest bind; onDialogClosed writes to it, so it depends on the view
     * having been bound first.
     */
    private TextView summary;

    public TextPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public TextPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public TextPreference(Context context)
    {
        super(context);
    }

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);
        summary = (TextView) view.findViewById(android.R.id.summary);
        // The base bind can hide an empty summary, so it is forced visible to show the value even
        // when no summary text is set.
        summary.setVisibility(TextView.VISIBLE);
        summary.setText(getText());

        if (getKey().equals(getContext().getString(R.string.sipPasswordkey)))
        {
            summary.setTransformationMethod(new PasswordTransformationMethod());
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);

        if (positiveResult)
        {
            String value = getText();
            // Updates the shown text right away, without waiting for the next bind.
            summary.setText(value);
        }
    }
}
