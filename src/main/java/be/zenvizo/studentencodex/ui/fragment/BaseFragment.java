/*
 * Base for fragments that use injected views and bus subscriptions, tying both to the fragment's
 * lifecycle.
 */
package be.zenvizo.studentencodex.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import be.zenvizo.studentencodex.otto.BusProvider;

import butterknife.ButterKnife;

/**
 * Injects the fragment's views once they exist and keeps it on the bus while it is shown.
 */
public class BaseFragment extends Fragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.inject(this, view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the injected views once the view is gone, so no field keeps a destroyed view.
        ButterKnife.reset(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        // Unregistering here mirrors the registration in onResume, so events posted while the
        // fragment is paused are not delivered to it.
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }
}
