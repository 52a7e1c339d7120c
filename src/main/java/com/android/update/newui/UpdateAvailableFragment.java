/*
 * Screen shown when a new release has been found. It offers one option that opens the release
 * notes dialog for that release. newInstance puts the RomInfo under "found_rom", and onCreate
 * reads it back before onCreateView builds the options list. The listener is the hosting
 * UpdateActivity, held from onAttach to onDetach and handed on to the dialog. The click handler
 * picks its action by matching the option's displayed text.
 */
package com.android.update.newui;

import android.content.Context;
import android.os.Bundle;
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

import app.support.model.RomInfo;
import ps.hadara.otaupdate.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UpdateAvailableFragment extends Fragment {

    TextView statusTitle;
    TextView subtitle;
    ImageView systemIcon;
    ProgressBar progressBar;

    /**
     * Set in onAttach and cleared in onDetach, so it is null while the fragment is detached.
     */
    UpdateListener listener;
    /**
     * Stays null when the fragment was created without arguments.
     */
    private RomInfo release;
    ListView optionsList;

    /**
     * RomInfo must be Parcelable to be stored here. onCreate reads it back under the same "found_rom"
     * key.
     */
    public static UpdateAvailableFragment newInstance(RomInfo release) {
        UpdateAvailableFragment updateAvailableFragment = new UpdateAvailableFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("found_rom", release);
        updateAvailableFragment.setArguments(bundle);
        return updateAvailableFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_update, container, false);
        statusTitle = v.findViewById(R.id.status_title);
        subtitle = v.findViewById(R.id.subtitle);
        systemIcon = v.findViewById(R.id.system_icon);
        progressBar = v.findViewById(R.id.progress);
        // Hidden at first. It only appears when a check for updates is started from the options.
        progressBar.setVisibility(View.GONE);
        statusTitle.setAllCaps(false);
        statusTitle.setText(R.string.status_system_available);

        // The subtitle carries the refresh time in 24-hour form, for example 14:05:09.
        String currentTime = new SimpleDateFormat("HH:mm:ss").format(new Date());
        subtitle.setText(getString(R.string.refreshed_at, currentTime));
        systemIcon.setImageResource(R.drawable.ic_av);

        List<String> list = new ArrayList<>();
        list.add(getString(R.string.update_now));

        optionsList = v.findViewById(R.id.lv_options);
        OptionsAdapter adapter = new OptionsAdapter(getActivity(), R.layout.custom_preference_item_info, list);
        optionsList.setAdapter(adapter);
        optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Options are matched by their displayed text, not by position, so the order of
                // the list does not matter to the handler.
                String selected = (String) optionsList.getAdapter().getItem(position);

                if (TextUtils.equals(selected, getString(R.string.update_now))) {

                    // The dialog gets this fragment's listener. If that is null, the dialog falls
                    // back to its own activity in onCreateDialog.
                    ReleaseNotesDialog dialog = ReleaseNotesDialog.newInstance(release);
                    dialog.setListener(listener);
                    dialog.show(getParentFragmentManager(),"TAG");
                } else if (TextUtils.equals(selected, getString(R.string.local_update))) {

                    if (listener != null) {
                        listener.selectLocalUpdate();
                    }
                } else if (TextUtils.equals(selected, getString(R.string.check_updates))) {

                    // The spinner is shown before the listener is asked. It is shown even when no
                    // listener is attached.
                    progressBar.setVisibility(View.VISIBLE);
                    if (listener != null) {
                        listener.checkForUpdates();
                    }
                }
            }
        });
        optionsList.requestFocus();
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the host is an UpdateActivity. Since the
        // result is stored as an UpdateListener, UpdateActivity implements that interface.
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
        if (getArguments() != null) {
            // Read under the same "found_rom" key that newInstance used.
            release = getArguments().getParcelable("found_rom");
        }
    }
}
