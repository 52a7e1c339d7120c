/*
 * Menu screen shown while the system is up to date. It offers a check for updates and, when
 * hasLocal is set, a local update. newInstance stores both flags in the arguments, and onCreate
 * reads them before onCreateView builds the list and applies the starting loading state. A check
 * switches the screen to loading and then asks the listener, which is the hosting UpdateActivity
 * while the fragment is attached. The check also goes through checkUpdates from
 * CheckUpdatesListener, so the same path can be started from outside.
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

import ps.hadara.otaupdate.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UpdateMenuFragment extends Fragment implements CheckUpdatesListener {

    TextView statusTitle;
    TextView subtitle;
    ImageView systemIcon;
    ProgressBar progressBar;
    ListView optionsList;
    UpdateListener listener;
    /**
     * Must be read in onCreate before onCreateView, because it decides whether the local option is
     * listed.
     */
    boolean hasLocal;
    /**
     * Holds only the starting state for the view. checkUpdates does not change this field.
     */
    boolean isLoading;

    /**
     * Both flags are stored in the argument bundle under "has_local" and "is_loading", and onCreate reads
     * them back under the same keys.
     */
    public static UpdateMenuFragment newInstance(boolean hasLocal, boolean isLoading) {
        UpdateMenuFragment updateMenuFragment = new UpdateMenuFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("has_local", hasLocal);
        bundle.putBoolean("is_loading", isLoading);
        updateMenuFragment.setArguments(bundle);
        return updateMenuFragment;
    }

    /**
     * Touches progressBar and subtitle, so it may only be called after onCreateView. True shows
     * the spinner and loading_info text. False hides the spinner and stamps the refresh time, for
     * example 09:30:00.
     */
    private void showLoading(boolean state) {
        if (state) {
            progressBar.setVisibility(View.VISIBLE);
            subtitle.setText(R.string.loading_info);
        } else {
            progressBar.setVisibility(View.GONE);
            String currentTime = new SimpleDateFormat("HH:mm:ss").format(new Date());
            subtitle.setText(getString(R.string.refreshed_at, currentTime));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_update, container, false);
        statusTitle = v.findViewById(R.id.status_title);
        statusTitle.setText(R.string.status_system_updated);

        subtitle = v.findViewById(R.id.subtitle);
        systemIcon = v.findViewById(R.id.system_icon);
        systemIcon.setImageResource(R.drawable.bitmap);
        progressBar = v.findViewById(R.id.progress);

        List<String> list = new ArrayList<>();
        list.add(getString(R.string.check_updates));
        // The list is either [check_updates] or [check_updates, local_update].
        if (hasLocal)
            list.add(getString(R.string.local_update));

        optionsList = v.findViewById(R.id.lv_options);
        OptionsAdapter adapter = new OptionsAdapter(getActivity(), R.layout.custom_preference_item_info, list);
        optionsList.setAdapter(adapter);
        optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Options are matched by their text, so the position of the local option does not
                // matter.
                String selected = (String) optionsList.getAdapter().getItem(position);

                if (TextUtils.equals(selected, getString(R.string.local_update))) {

                    if (listener != null) {
                        listener.selectLocalUpdate();
                    }
                } else if (TextUtils.equals(selected, getString(R.string.check_updates))) {

                    // Goes through the same method that outside callers use, so a click and an
                    // outside request act the same way.
                    checkUpdates();
                }
            }
        });

        // This runs after the views are bound, because showLoading writes to them.
        showLoading(isLoading);
        optionsList.requestFocus();
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the host is an UpdateActivity.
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
            hasLocal = getArguments().getBoolean("has_local");
            isLoading = getArguments().getBoolean("is_loading");
        }
    }

    /**
     * Callable only once the view exists, because showLoading needs the bound views.
     */
    @Override
    public void checkUpdates() {
        // The screen switches to loading before the request is made. The listener call is skipped
        // while the fragment is detached.
        showLoading(true);
        if (listener != null)
            listener.checkForUpdates();
    }
}
