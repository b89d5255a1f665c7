/*
 * Shows where a scan job's output goes, as an expandable list, and stores the choice through
 * MainActivity for either the regular or the custom scan job, as chosen by the fragment argument.
 * Group 0 is a switch for automatic output, and while it is off the adapter lists only that row.
 * While it is on, the list shows JPEG and PDF separators, a save entry for each format, and a send
 * entry for each format whose children are the apps that accept that share Intent. Tapping a save
 * entry or an app child stores that Intent and pops this fragment off the back stack.
 */
package jp.co.garmevia.cotm.output;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.main.MainActivity;
import jp.co.garmevia.cotm.widget.CustomListItem2View;
import jp.co.garmevia.cotm.widget.CustomListItemView;
import jp.co.garmevia.cotm.widget.CustomSwitch;

public class OutputSelectionFragment extends Fragment {
    /**
     * Argument key choosing whether the custom scan job's output or the regular one is read and
     * written.
     */
    private static final String ARGS_CUSTOM = OutputSelectionFragment.class.getName() + ".ARGS_CUSTOM";

    public static OutputSelectionFragment newInstance(boolean isCustom) {
        OutputSelectionFragment fragment = new OutputSelectionFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARGS_CUSTOM, isCustom);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tells the host activity that this fragment takes part in the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assumes an AppCompatActivity host with a support action bar; the cast or the call fails
        // otherwise.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(R.string.title_output);
        return inflater.inflate(R.layout.fragment_output_selection, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        final MainActivity main = (MainActivity) getActivity();
        final PackageManager packageManager = getActivity().getPackageManager();
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final String packageName = getActivity().getPackageName();
        final Bundle args = getArguments();
        final boolean isCustom = args.getBoolean(ARGS_CUSTOM);
        // A non-null stored output means automatic output is on, because the load returns a stored
        // output only while it is enabled.
        final Intent output = isCustom ? main.loadCustomScanJobOutput() : main.loadScanJobOutput();

        // Groups and app lists are built once per view; apps installed later appear only after the
        // view is recreated.
        final List<Group> groups = newGroups(packageManager, packageName);
        final OutputSelectionListAdapter adapter = new OutputSelectionListAdapter(inflater, groups);
        adapter.setAutoOutput(output != null);
        final ExpandableListView listView = (ExpandableListView) view.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View clickView, int groupPosition, long id) {
                // Group 0 is the switch row: it flips the flag, redraws so the group count
                // changes, and writes the new state.
                if (groupPosition == 0) {
                    boolean autoOutputEnabled = adapter.isAutoOutputEnabled() == false;
                    adapter.setAutoOutput(autoOutputEnabled);
                    adapter.notifyDataSetChanged();
                    if (isCustom) {
                        main.saveCustomScanJobOutputEnabled(true); // the load sees a stored output only while enabled
                        // When nothing has been stored yet, the JPEG save Intent is stored as the
                        // default so that enabling always has an output to load.
                        if (main.loadCustomScanJobOutput() == null) {
                            main.saveCustomScanJobOutput(OutputIntentUtil.newJpegSaveIntent());
                        }
                        // Written last, so the flag set to true above is replaced by the real new
                        // state.
                        main.saveCustomScanJobOutputEnabled(autoOutputEnabled);
                    }
                    else {
                        main.saveScanJobOutputEnabled(true); // the load sees a stored output only while enabled
                        if (main.loadScanJobOutput() == null) {
                            main.saveScanJobOutput(OutputIntentUtil.newJpegSaveIntent());
                        }
                        main.saveScanJobOutputEnabled(autoOutputEnabled);
                    }
                } else if (adapter.getChildrenCount(groupPosition) == 0) {
                    Group group = (Group) adapter.getGroup(groupPosition);
                    if (group.mIntent != null) {
                        if (isCustom) {
                            main.saveCustomScanJobOutput(group.mIntent);
                        }
                        else {
                            main.saveScanJobOutput(group.mIntent);
                        }
                        getFragmentManager().popBackStack();
                    }
                } else {
                    // Groups with children, the send entries, expand or collapse instead of
                    // saving.
                    if (listView.isGroupExpanded(groupPosition)) {
                        listView.collapseGroup(groupPosition);
                    } else {
                        listView.expandGroup(groupPosition);
                    }
                }
                // Returning true consumes the click, so the list's default expand handling does
                // not also run and undo the manual toggle.
                return true;
            }
        });
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View clickView, int groupPosition, int childPosition, long id) {
                // The child's Intent is pinned to one app's activity by newChildren.
                Group group = (Group) adapter.getGroup(groupPosition);
                if (isCustom) {
                    main.saveCustomScanJobOutput(group.mChildren.get(childPosition).mIntent);
                }
                else {
                    main.saveScanJobOutput(group.mChildren.get(childPosition).mIntent);
                }
                getFragmentManager().popBackStack();
                return true;
            }
        });
    }

    /**
     * Order matters: index 0 is the switch, and indexes 1 and 4 have a null Intent and so render
     * as separators. All groups without children share one empty list, which nothing adds to.
     */
    private List<Group> newGroups(PackageManager packageManager, String packageName) {
        List<Group> groups = new ArrayList<>();

        Intent jpeg = OutputIntentUtil.newJpegShareIntent();
        List<Child> jpegShareList = newChildren(packageManager, jpeg);

        Intent pdf = OutputIntentUtil.newPdfShareIntent();
        List<Child> pdfShareList = newChildren(packageManager, pdf);

        ArrayList<Child> emptyChildren = new ArrayList<>();
        groups.add(new Group(R.string.top_setting_output_registered, null,
                emptyChildren));
        groups.add(new Group(R.string.output_jpeg, null, emptyChildren));
        groups.add(new Group(R.string.output_save, OutputIntentUtil.newJpegSaveIntent(),
                emptyChildren));
        // A send group has a non-null Intent but also children, so a click only expands it and its
        // own Intent is never stored.
        groups.add(new Group(R.string.output_send, jpeg, jpegShareList));
        groups.add(new Group(R.string.output_pdf, null, emptyChildren));
        groups.add(new Group(R.string.output_save, OutputIntentUtil.newPdfSaveIntent(),
                emptyChildren));
        groups.add(new Group(R.string.output_send, pdf, pdfShareList));

        return groups;
    }

    private List<Child> newChildren(PackageManager packageManager, Intent intent) {
        List<Child> children = new ArrayList<>();
        // MATCH_DEFAULT_ONLY keeps only activities that take the DEFAULT category, as an implicit
        // startActivity would.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : list) {
            Intent childIntent = new Intent(intent);
            // A copy of the share Intent, pinned to this activity, so the stored output opens that
            // app without a chooser.
            childIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
            // Activities that are not exported are left out of the list.
            if (resolveInfo.activityInfo.exported) {
                children.add(new Child(childIntent,
                        resolveInfo.loadIcon(packageManager),
                        resolveInfo.loadLabel(packageManager)));
            }
        }
        return children;
    }

    /**
     * One top-level row: mTitleId is the label, and mIntent is the output to store, or null for
     * the switch and separator rows.
     */
    private static class Group {
        public final int mTitleId;
        public final Intent mIntent;
        public final List<Child> mChildren;

        public Group(int titleId, Intent intent, List<Child> children) {
            mTitleId = titleId;
            mIntent = intent;
            mChildren = children;
        }
    }

    /**
     * One app that can take a share Intent: an Intent pinned to its activity, plus its icon and
     * label for the row.
     */
    private static class Child {
        public final Intent mIntent;
        public final Drawable mDrawable;
        public final CharSequence mTitle;

        public Child(Intent intent, Drawable drawable, CharSequence title) {
            mIntent = intent;
            mDrawable = drawable;
            mTitle = title;
        }
    }

    private class OutputSelectionListAdapter extends BaseExpandableListAdapter {
        private LayoutInflater mInflater;
        private final List<Group> mList;
        /**
         * Drives both the group count and which view each group row gets; set from the stored
         * output and toggled by the switch row.
         */
        private boolean mAutoOutputEnabled = false;

        public OutputSelectionListAdapter(LayoutInflater inflater, List<Group> list) {
            mInflater = inflater;
            mList = list;
        }

        public void setAutoOutput(boolean enabled) {
            mAutoOutputEnabled = enabled;
        }

        public boolean isAutoOutputEnabled() {
            return mAutoOutputEnabled;
        }

        @Override
        public int getGroupCount() {
            // While off only the switch row is listed; while on all seven groups are.
            return mAutoOutputEnabled ? mList.size() : 1;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return mList.get(groupPosition).mChildren.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mList.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mList.get(groupPosition).mChildren.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids stay unique only while a group has fewer than 10 children: group 3 child 2 gives
            // 32. hasStableIds returns false, so the list does not depend on them.
            return (groupPosition * 10) + childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // The row type depends on position and Intent, so one list mixes switch, separator and
            // group views.
            if (mAutoOutputEnabled) {
                if (groupPosition == 0) {
                    return getSwitchItemView(groupPosition, convertView, parent);
                } else if (mList.get(groupPosition).mIntent == null) {
                    return getSeparatorView(groupPosition, convertView, parent);
                } else {
                    return getGroupItemView(groupPosition, isExpanded, convertView, parent);
                }
            }
            else {
                if (groupPosition == 0) {
                    return getSwitchItemView(groupPosition, convertView, parent);
                }
                else {
                    return getDescriptionItemView(convertView, parent);
                }
            }
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(
                        R.layout.list_item_output_selection_child, parent, false);
            }

            CustomListItem2View view = (CustomListItem2View) convertView;
            view.setDrawable(mList.get(groupPosition).mChildren.get(childPosition).mDrawable);
            view.setTitle(mList.get(groupPosition).mChildren.get(childPosition).mTitle);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        private View getSwitchItemView(int groupPosition, View convertView, ViewGroup parent) {
            // Recycled views can be of any row type, so a view of the wrong type is replaced by a
            // fresh inflate.
            if (convertView == null || (convertView instanceof CustomSwitch) == false) {
                convertView = mInflater.inflate(R.layout.list_item_output_selection_switch,
                        parent, false);
            }
            CustomSwitch switchView = (CustomSwitch) convertView;
            switchView.setTitle(mList.get(groupPosition).mTitleId);
            // The checked state mirrors the adapter flag, not the stored preference.
            switchView.setChecked(mAutoOutputEnabled);
            return convertView;
        }

        private View getSeparatorView(int groupPosition, View convertView, ViewGroup parent) {
            if (convertView == null || (convertView instanceof CustomListItemView) == false) {
                convertView = mInflater.inflate(R.layout.list_item_output_separator, parent,
                        false);
            }
            CustomListItemView view = (CustomListItemView) convertView;
            view.setTitle(mList.get(groupPosition).mTitleId);
            // The static background marks separators as rows that cannot be tapped.
            convertView.setBackgroundResource(R.drawable.item_static);
            return convertView;
        }

        private View getGroupItemView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null || (convertView instanceof CustomListItem2View) == false) {
                convertView = mInflater.inflate(R.layout.list_item_output_selection_group, parent,
                        false);
            }
            CustomListItem2View view = (CustomListItem2View) convertView;
            view.setTitle(mList.get(groupPosition).mTitleId);
            // A leaf entry gets a clickable background and no indicator; an entry with children
            // shows whether it is expanded.
            if (getChildrenCount(groupPosition) == 0) {
                view.setBackgroundResource(R.drawable.item_clickable);
                view.setIndicator(0);
            } else {
                view.setBackgroundResource(R.drawable.list_item_top_custom_group);
                if (isExpanded) {
                    view.setIndicator(R.drawable.indicator_expanded);
                } else {
                    view.setIndicator(R.drawable.indicator_closed);
                }
            }
            return convertView;
        }

        private View getDescriptionItemView(View convertView, ViewGroup parent) {
            // Switch and group views are inflated again, while any other recycled view, such as a
            // separator, is reused as it is.
            if (convertView == null || convertView instanceof CustomSwitch
                    || convertView instanceof CustomListItem2View)
            {
                convertView = mInflater.inflate(R.layout.list_item_top_custom_separator, parent,
                        false);
            }
            convertView.setBackgroundResource(R.drawable.item_static);
            return convertView;
        }
    }
}
