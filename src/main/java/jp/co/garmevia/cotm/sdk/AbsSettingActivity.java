/*
 * Shows a scanner driver's settings as a list and lets the user change each one through a dialog.
 * When the driver connection is ready, the activity selects the saved scanner for the calling
 * package and retries after a delay on failure; in the selected or pre-loading states it applies
 * stored settings and rebuilds the list from the driver's parameters. Tapping a row builds a list
 * or slider picker from that row's choice string, and a pick is sent back with setParam, saved per
 * package and product, and redrawn. Subclasses supply back and home handling and take over rows
 * they mark as special. The open picker's row survives recreation through saved state and is
 * reopened the next time the driver reports the selected state.
 */
package jp.co.garmevia.cotm.sdk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.util.Log;
import jp.co.garmevia.cotm.util.Translator;

public abstract class AbsSettingActivity extends DriverClientActivity
    implements AdapterView.OnItemClickListener {
    private static final String TAG = "AbsSettingActivity";
    
    /**
     * Holds the adapter for the whole lifetime of the activity; every later method reaches the
     * adapter by casting this list's adapter back to SettingsAdapter.
     */
    private ListView mSettingsList;
        
    /**
     * One list row: a null value marks a section header, otherwise the tag names a driver
     * parameter and the value is its current setting. The pickers below write mValue directly
     * after a choice.
     */
    public class ItemData {
        private boolean mUseCheck;
        private String  mTag;
        private String  mValue;
        
        public ItemData(String tag, String value, boolean bCheck) {
            mUseCheck = bCheck;
            mTag  = tag;
            mValue = value;
        }        

        public boolean isSeparator() {
            return mValue == null;
        }
        
        public boolean isUseCheck() {
            return mUseCheck;
        }
        
        public String getTag() { 
            return mTag;        
        }
        
        public String getValue() {
            return mValue;
        }        
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById; separator
     * rows fill only item_tag.
     */
    protected static class ViewHolder  {
        CheckBox item_chk;        
        TextView item_tag;
        TextView item_value;
    }

    public class SettingsAdapter extends ArrayAdapter<ItemData> {
        private LayoutInflater mInflater;
        private Resources      mResources;

        public SettingsAdapter(Context context) {
            super(context, 0, new ArrayList<ItemData>());
            mInflater   = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            mResources = context.getResources();
        }
        
        /**
         * Two view types let the ListView recycle separator rows and setting rows separately, so
         * the ViewHolder cast in each get*View method always meets the layout that created it.
         */
        @Override
        public int getViewTypeCount() {
            return 2;        
        }
        
        @Override
        public int getItemViewType(int position) {
            return (getItem(position).isSeparator()) ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewgroup) {
            return (getItem(position).isSeparator()) ? 
                    getSeparatorView(position, convertView, viewgroup) :
                    getItemView(position, convertView, viewgroup);
        }
        
        /**
         * Disables header rows, so they are neither clickable nor focusable.
         */
        @Override
        public boolean isEnabled(int position) {
            return !getItem(position).isSeparator();
        }
        
        /**
         * Special rows and normal rows share one view type, so a recycled view may still carry
         * state set by setSpecialItemView. The normal branch resets both texts to enabled and
         * hides the checkbox for that reason.
         */
        public View getItemView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            
            if(convertView == null) {                
                view = mInflater.inflate(R.layout.list_item_sdk_setting, parent, false);

                holder = new ViewHolder();
                holder.item_chk   = (CheckBox)view.findViewById(R.id.item_chk);
                holder.item_tag   = (TextView)view.findViewById(R.id.item_tag);
                holder.item_value = (TextView)view.findViewById(R.id.item_value);
                view.setTag(holder);
            } else {
                view =  convertView;
                holder = (ViewHolder)view.getTag();
            }
            
            ItemData item_data = getItem(position);
            if (isSpecialItem(item_data)) {
                setSpecialItemView(holder, item_data);                    
            } else {
                holder.item_tag.setText(Translator.getString(mResources, item_data.getTag()));
                holder.item_tag.setEnabled(true);
                holder.item_value.setText(Translator.getString(mResources, item_data.getValue()));
                holder.item_value.setEnabled(true);
                holder.item_chk.setVisibility(View.GONE);
            }            
            
            return view;
        }
        
        public View getSeparatorView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            
            if(convertView == null) {
                view = mInflater.inflate(R.layout.list_item_sdk_setting_separator, parent, false);
                holder = new ViewHolder();                  
                holder.item_tag   = (TextView)view.findViewById(R.id.separator_tag);
            
                view.setTag(holder);
            } else {
                view =  convertView;
                holder = (ViewHolder)view.getTag();
            }
            
            ItemData item_data = getItem(position);
            // Header text is shown as given, without going through Translator.
            holder.item_tag.setText(item_data.getTag());
            return view;
        }
    }    

    /**
     * A header row: passing a null value is what makes isSeparator() return true.
     */
    class SeparatorItem extends ItemData {
        public SeparatorItem(String tag) {
            super(tag, null, false);
        }
    }

    /**
     * A normal setting row with no checkbox.
     */
    class ScanItem extends ItemData {
        public ScanItem(String tag, String value) {           
            super(tag, value, false);  
        }
    }

    protected ListView getSettingsList() {
        return mSettingsList;
    }
    
    /**
     * The picker currently built for a row, and that row's adapter position; -1 means no picker
     * needs restoring.
     */
    private Dialog mPickerDialog = null;
    private int    mShowingDlgPosition = -1;
    
    /**
     * isEnabledHomeButton is checked both when the action bar is set up and when home is pressed.
     * backToCallingActivity returns true only when it handled the navigation; otherwise the
     * default handling runs. getCallingPackageName keys both the saved scanner and the stored
     * driver settings.
     */
    abstract protected boolean isEnabledHomeButton();
    abstract protected boolean backToCallingActivity();
    abstract protected String getCallingPackageName();

    /**
     * Rows for which isSpecialItem returns true are drawn by setSpecialItemView and opened by
     * showSpecialItemPicker instead of the built-in pickers.
     */
    abstract protected boolean isSpecialItem(ItemData item);
    abstract protected void setSpecialItemView(ViewHolder viewHolder, ItemData item);
    abstract protected void showSpecialItemPicker(AdapterView<?> parent, int position);


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sdk_setting);

        mSettingsList = (ListView)findViewById(R.id.list);
        mSettingsList.setOnItemClickListener(this);
        mSettingsList.setAdapter(new SettingsAdapter(this));        
        // The empty view stays visible until createScanSettings first fills the adapter.
        mSettingsList.setEmptyView(findViewById(R.id.empty));
        
        getSupportActionBar().setDisplayShowHomeEnabled(isEnabledHomeButton());        
    }


    @Override
    protected void onConnectDriverWithStateReady() {
        Log.d(TAG, "onConnectDriverWithStateReady()");

        // Picks the scanner saved for the calling package; on success the settings are loaded,
        // otherwise a retry is scheduled.
        ScannerInfo scanner_info = loadSelectedScannerInfo(getCallingPackageName());
        
        int rc = selectScanner(scanner_info);
        if(ErrorCode.isSuccess(rc)) {
            renewSetField();
        } else {
            Log.d(TAG, "onConnectDriverWithStateReady() error:" + Integer.toString(rc));
            
            // Retries 500 ms later on the timer's background thread rather than looping here.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Ends the timer's thread; each retry makes a new one.
                    timer.cancel();
                    triggerOnChangeConnectedScanner();
                }
            }, 500);
        }
    }
    
    @Override
    protected void onConnectDriverWithStateSelected(int state) {
        Log.d(TAG, "onConnectDriverWithStateSelected()");
     
        renewSetField();
        
        // Reopens the picker that was showing before the activity was recreated: mPickerDialog is
        // null in a new instance, while mShowingDlgPosition came back from onRestoreInstanceState.
        if(mPickerDialog == null && mShowingDlgPosition >= 0) {
            showScanSettingPicker(mShowingDlgPosition);        
        }
    }

    @Override
    protected void onChangeConnectedScanner(ScannerInfo[] scanner_info) {
        Log.d(TAG, "onChangeConnectedScanner()");
        // Any change in connected scanners re-runs the whole select-and-load sequence.
        onConnectDriverWithStateReady();
    }
    
    /**
     * Stored settings are applied before the list is rebuilt so the rows show the restored values.
     * Without a "Product*" value nothing is loaded, but the list is still rebuilt from the
     * driver's current parameters.
     */
    protected void renewSetField() {
        String product = getParam("Product*");
        
        if(product != null) {
            String value = loadDriverSettings(getCallingPackageName(), product);
            setParam(value);
        }
       
        createScanSettings();
    }
    
    @Override
    protected void onConnectDriverWithStatePreLoading(int state) {
        // The pre-loading state is handled exactly like the selected state.
        onConnectDriverWithStateSelected(state);
    }    

    private void createScanSettings() {
        Log.d(TAG, "createScanSettings()");
        
        // create current set item;
        String[] scan_items = getParam("#").split(";");

        SettingsAdapter adapter = (SettingsAdapter)mSettingsList.getAdapter();

        // Clearing first keeps repeated calls from duplicating rows.
        adapter.clear();
        adapter.add(new SeparatorItem(
                getResources().getString(R.string.scan_settings)));
        for(String tag : scan_items) {
            String value = getParam(tag + "*");
            adapter.add(new ScanItem(tag, value));
        }
    }
    
    
    
    /*
     * Action Bar Handling
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        
        // The home button is only handled here when the subclass enabled it; an unhandled press
        // falls through to the default.
        if (item.getItemId() == android.R.id.home && isEnabledHomeButton()) {
            ret = this.backToCallingActivity();
        }
        
        if (!ret) {        
            ret = super.onOptionsItemSelected(item);
        }
        
        return ret;
    }
    
    
    /*
     * Key Event
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        
        // Back goes to the subclass first and reaches the default handling only if the subclass
        // returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ret = this.backToCallingActivity();
        }
        
        if (!ret) {
            ret = super.onKeyDown(keyCode, event);
        }
        
        return ret;
    }
    
    
    /*
     * Instance State
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores only the row position. The dialog itself is rebuilt later in
        // onConnectDriverWithStateSelected, once the driver can supply the choices again.
        mShowingDlgPosition = savedInstanceState.getInt("DIALOG_IS_SHOWING", -1);
    }   
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key holds the row position, and it is written only while a picker is actually
        // showing.
        if (mPickerDialog != null && mPickerDialog.isShowing()) {
            outState.putInt("DIALOG_IS_SHOWING", mShowingDlgPosition);
        }
    }   
    
    @Override
    protected void onDestroy() {
        // Dismisses a showing picker so the dialog window does not outlive the activity.
        if (mPickerDialog != null && mPickerDialog.isShowing()) {
            mPickerDialog.dismiss();
        }
        super.onDestroy();
    }
    
    
    /*
     * ListView Operation
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, 
            int position, long id) {
        ItemData item = (ItemData)parent.getItemAtPosition(position);

        // Headers are skipped here as well, since clicks arrive with positions rather than row
        // types.
        if (!item.isSeparator()) {
            if (isSpecialItem(item)) {
                showSpecialItemPicker(parent, position);
            } else {            
                showScanSettingPicker(position);            
            }
        }
    }
    
    private void showScanSettingPicker(int position) {
        mPickerDialog = createPicker(position);        
        if (mPickerDialog != null) {
            // The position is kept only when a dialog was built, so a failed build leaves the
            // earlier value in place.
            mShowingDlgPosition = position;
            mPickerDialog.show();
        }
    }
    
    /**
     * The choice string is read from the tag plus "#". Braces or angle brackets give a list picker
     * and square brackets give a slider; the enclosing pair is stripped first, so "[0,100]" is
     * passed on as "0,100". Any other form is logged and yields no dialog.
     */
    private Dialog createPicker(int position) {
        ItemData item = getItemDataFromSettingsAdapter(position);
        
        // The position may point past the list if the list was rebuilt after the position was
        // saved; getItemDataFromSettingsAdapter then returns null.
        if (item == null) {
            Log.e(TAG, "createPicker() itemdata is null");
            return null;
        }
        
        String choices = getParam(item.mTag + "#");
        if (choices == null) {
            Log.e(TAG, "createPicker() DriverService has not been connected.");
            return null;
        }

        if ((choices.startsWith("{") && choices.endsWith("}")) || 
            (choices.startsWith("<") && choices.endsWith(">"))) {
            return createListPicker(
                    choices.substring(1, choices.length()-1), item, position);
        } else if (choices.startsWith("[") && choices.endsWith("]")) {
            return createSlidePicker(
                    choices.substring(1, choices.length()-1), item, position);
        } else {
            Log.e(TAG, "createPicker() choices:" + choices);
        }
        
        return null;
    }    

    /**
     * Raw choices are compared with the stored value to pre-select a row, then translated only for
     * display. For example, "a,b,c" with value "b" checks index 1; a value matching none leaves
     * selitem at -1, so nothing is checked.
     */
    private Dialog createListPicker(final String choices, ItemData item, final int position) {
        final Resources res        = getResources();
        final String [] items      = choices.split(",");
        int             selitem    = -1;        
        CharSequence [] list_items = new CharSequence[items.length];
        
        for(int i = 0; i < items.length; i++) {
            if(items[i].equals(item.mValue)) {
                selitem = i;
            }
            list_items[i] = Translator.getString(res, items[i]);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Translator.getString(res, item.mTag));
        builder.setSingleChoiceItems(list_items, 
                selitem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The row is looked up again by position at click time instead of using the
                // captured item, because the list may have been rebuilt since the dialog opened.
                ItemData item = getItemDataFromSettingsAdapter(position);
                if (item == null) {
                    Log.e(TAG, "createListPicker#onClick() itemdata is null");
                    return;
                }
                
                // The raw choice, not its translation, is stored locally, sent to the driver as
                // "tag=value", and then persisted; notifyDataSetChanged redraws the row with the
                // new value.
                item.mValue = items[which];
                setParam(item.mTag + "=" + items[which]);
                saveSettings();
                ((SettingsAdapter)mSettingsList.getAdapter()).notifyDataSetChanged();
                dialog.dismiss();
            }
        });

        return builder.create();
    }

    /**
     * Expects exactly two comma-separated integers, and the row's current value must also parse as
     * an integer. Only the upper bound sets the SeekBar maximum, and it is raised to the lower
     * bound when the two are reversed: "0,100" gives max 100, while "50,10" gives max 50.
     */
    private Dialog createSlidePicker(String choices, ItemData item, final int position) {
        final String [] items = choices.split(",");
        String low = items[0];
        String high = items[1];            
        int min = Integer.parseInt(low);    
        int max = Integer.parseInt(high);
        if (min > max) {
            max = min;
        }            
        int progress = Integer.parseInt(item.mValue);
        final Dialog dialog = new Dialog(this);
        dialog.setTitle(item.mTag);
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        dialog.setContentView(ll);

        final SeekBar seekbar = new SeekBar(this);
        seekbar.setPadding(10, 10, 10, 10);
        seekbar.setMax(max);
        seekbar.setProgress(progress);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                ItemData item = getItemDataFromSettingsAdapter(position);
                if (item == null) {
                    Log.e(TAG, "createListSlider#onClick() itemdata is null");
                    return;
                }
                
                Integer val = seekBar.getProgress();
                item.mValue = val.toString();
                setParam(item.mTag + "=" + val.toString());
                saveSettings();
                ((SettingsAdapter)mSettingsList.getAdapter()).notifyDataSetChanged();
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // DO NOTHING
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                // DO NOTHING
            }
        });
        ll.addView(seekbar);

        // OK only closes the dialog, since the value was already applied when dragging stopped.
        Button button = new Button(this);
        button.setText(android.R.string.ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ll.addView(button);
        
        return dialog;
    }
    
    /**
     * Returns null instead of throwing when the adapter is missing or the position is out of
     * range; every caller checks for that null.
     */
    private ItemData getItemDataFromSettingsAdapter(int position) {
        SettingsAdapter adapter = (SettingsAdapter)mSettingsList.getAdapter();
        ItemData item = null;
        
        try {
            item = adapter.getItem(position);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        
        return item;
    }
    
    /**
     * Persists the full parameter set from "#*" under the calling package and current product.
     * Nothing is saved unless both values exist.
     */
    private void saveSettings() {
        String product = getParam("Product*");
        String params = getParam("#*");
        
        if (product != null && params != null) {
            saveDriverSettings(getCallingPackageName(), product, params);
        }
    }
    
}
