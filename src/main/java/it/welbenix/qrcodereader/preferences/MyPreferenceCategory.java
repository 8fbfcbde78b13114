/*
 * Preference category header whose title text is drawn bold in the app's colorPrimaryDark. The
 * four constructors only pass their arguments on to PreferenceCategory, and all styling happens
 * when the row is bound.
 */
package it.welbenix.qrcodereader.preferences;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

import it.welbenix.qrcodereader.R;

public class MyPreferenceCategory extends PreferenceCategory {

    public MyPreferenceCategory(Context context, AttributeSet attrs,
                                int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MyPreferenceCategory(Context context, AttributeSet attrs,
                                int defStyleAttr) {
        // A defStyleRes of 0 means no default style resource is applied.
        super(context, attrs, defStyleAttr, 0);

    }

    public MyPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyPreferenceCategory(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Walks the bound row: its second child must be a ViewGroup with at least two children,
        // whose first child is a TextView taken as the title. If the inflated layout has any other
        // shape, a check fails and the header keeps its default look.
        if (holder != null && holder.itemView instanceof ViewGroup) {
            ViewGroup itemView = (ViewGroup) holder.itemView;
            if (itemView.getChildCount() >= 2 && itemView.getChildAt(1) instanceof ViewGroup) {
                ViewGroup itemParentView = (ViewGroup) itemView.getChildAt(1);
                if (itemParentView.getChildCount() >= 2 && itemParentView.getChildAt(0) instanceof TextView) {
                    TextView textView = (TextView) itemParentView.getChildAt(0);
                    textView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
                    Typeface typeface = textView.getTypeface();
                    // Passing the current typeface keeps its family and only adds the bold style.
                    textView.setTypeface(typeface, Typeface.BOLD);
                }
            }
        }
    }
}
