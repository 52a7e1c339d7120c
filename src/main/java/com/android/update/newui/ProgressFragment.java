/*
 * Shows the progress of a running update as a status title, a percentage text and a progress bar,
 * all driven through the ProgressListener calls. The views are bound only in onCreateView, so the
 * listener methods need the view to exist first, and before that the fields are null.
 */
package com.android.update.newui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ps.hadara.otaupdate.R;

public class ProgressFragment extends Fragment implements ProgressListener {

    TextView statusTitle;
    TextView percentText;
    ProgressBar progressBar;


    public static ProgressFragment newInstance() {
        return new ProgressFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_progress_update, container, false);
        statusTitle = v.findViewById(R.id.status_title);
        percentText = v.findViewById(R.id.tx_perc);
        progressBar = v.findViewById(R.id.progress_bar);


        return v;
    }

    @Override
    public void updateProgress(int progress, String text) {
        // The caller's text replaces the title, and the bar leaves indeterminate mode. A progress
        // of 42 sets the bar to 42 and shows "42%".
        statusTitle.setText(text);
        progressBar.setIndeterminate(false);
        progressBar.setProgress(progress);
        percentText.setText(progress + "%");
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void showIndeterminate(boolean isPreparingABUpdate) {
        // The flag is ignored here, so both kinds of update get the same spinning bar, and the
        // title text is left as it was.
        progressBar.setIndeterminate(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void showPreparing() {
        // Unlike showIndeterminate, this also replaces the title, with the preparing_update text.
        statusTitle.setText(R.string.preparing_update);
        progressBar.setIndeterminate(true);
    }
}
