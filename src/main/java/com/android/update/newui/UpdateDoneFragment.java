/*
 * Screen shown after an update is done, offering to reboot or to reset the update. onCreateView
 * lists the two options. Reboot asks PowerManager to restart the device through the application
 * context from Update. Reset asks the listener to reset the update and, three seconds later,
 * replaces the title and subtitle with the undone texts. The listener is the hosting
 * UpdateActivity, held between onAttach and onDetach.
 */
package com.android.update.newui;

import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.update.Update;

import ps.hadara.otaupdate.R;

import java.util.ArrayList;
import java.util.List;

public class UpdateDoneFragment extends Fragment {

    TextView statusTitle;
    TextView subtitle;
    ImageView systemIcon;
    ProgressBar progressBar;

    /**
     * Set by casting the host context in onAttach and set back to null in onDetach.
     */
    UpdateListener listener;

    ListView optionsList;

    /**
     * Takes no arguments, so nothing needs to be read back in onCreate.
     */
    public static UpdateDoneFragment newInstance() {
        return new UpdateDoneFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_update, container, false);
        statusTitle = v.findViewById(R.id.status_title);
        subtitle = v.findViewById(R.id.subtitle);
        systemIcon = v.findViewById(R.id.system_icon);
        systemIcon.setImageResource(R.drawable.bitmap);
        progressBar = v.findViewById(R.id.progress);
        progressBar.setVisibility(View.GONE);
        statusTitle.setAllCaps(false);
        statusTitle.setText(R.string.update_done);
        subtitle.setText(R.string.update_done_info);
        List<String> list = new ArrayList<>();
        // The list holds two entries: reboot first, then reset.
        list.add(getString(R.string.reboot));
        list.add(getString(R.string.reset));

        optionsList = v.findViewById(R.id.lv_options);
        OptionsAdapter adapter = new OptionsAdapter(getActivity(), R.layout.custom_preference_item_info, list);
        optionsList.setAdapter(adapter);
        optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                String selected = (String) optionsList.getAdapter().getItem(position);

                // Any option that is not reboot takes the reset branch. In this list that can only
                // be reset.
                if (TextUtils.equals(selected, getString(R.string.reboot))) {

                    PowerManager powerManager = (PowerManager) Update.getAppContext().getSystemService(Context.POWER_SERVICE);
                    // The empty string is passed as the reboot reason. PowerManager.reboot needs
                    // the REBOOT permission and throws SecurityException without it.
                    powerManager.reboot("");

                } else {

                    // There is no null check here, so this needs the fragment to be attached when
                    // the option is clicked.
                    listener.resetUpdate();
                    // These texts change three seconds later, without holding the main thread.
                    statusTitle.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            statusTitle.setText(R.string.update_undone);
                            subtitle.setText(R.string.update_reset_2);
                        }
                    }, 3000);

                }
            }
        });
        optionsList.requestFocus();
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (UpdateActivity) context;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
