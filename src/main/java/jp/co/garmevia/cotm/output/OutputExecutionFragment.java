/*
 * Full-screen counterpart of the output dialog. newInstance stores the PageInfo in the arguments
 * and onCreateView inflates the layout. onViewCreated then sets the action bar title, builds the
 * JPEG/PDF option list and wires its callback. When a row is chosen, the Intent and pages go to
 * MainActivity.startOutputProgressActivity and the fragment leaves by popping the back stack. The
 * host must be a MainActivity with a support action bar.
 */
package jp.co.garmevia.cotm.output;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.data.PageInfo;
import jp.co.garmevia.cotm.main.MainActivity;

public class OutputExecutionFragment extends Fragment {
    /**
     * Keyed by the class name so the entry cannot collide with other argument keys in the same
     * Bundle.
     */
    private static final String ARGS_PAGES = OutputExecutionFragment.class.getName() + ".ARGS_PAGES";

    public static OutputExecutionFragment newInstance(@NonNull final PageInfo pages) {
        OutputExecutionFragment instance = new OutputExecutionFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARGS_PAGES, pages);
        instance.setArguments(args);

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment take part in the host's options menu callbacks.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_output_execution, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final PageInfo pages = getArguments().getParcelable(ARGS_PAGES);
        // Same rule as the dialog: a null PageInfo or one without PNG keeps the JPEG group in the
        // list.
        final boolean inputJpg = !((pages != null) && pages.hasPng());

        ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        bar.setTitle(R.string.title_save_send);

        OutputExecutionListView listView = (OutputExecutionListView) view.findViewById(R.id.listView);
        listView.createAdapter(inputJpg);
        listView.setOnOutputListener(new OutputExecutionListView.OnOutputListener() {
            @Override
            public void onOutput(@Nullable final Intent intent) {
                MainActivity activity = (MainActivity) getActivity();
                activity.startOutputProgressActivity(intent, pages);
                activity.getSupportFragmentManager().popBackStack();
            }
        });
    }
}
