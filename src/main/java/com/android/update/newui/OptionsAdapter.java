package com.android.update.newui;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The option rows of the update screens, one text row each.
 */
public class OptionsAdapter extends ArrayAdapter<String> {

    public OptionsAdapter(Context context, int resource, List<String> options) {
        super(context, resource, options);
    }
}
