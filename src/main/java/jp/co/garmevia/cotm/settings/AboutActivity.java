package jp.co.garmevia.cotm.settings;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.util.Log;
import jp.co.garmevia.cotm.widget.SimpleListAdapter;

/**
 * アプリ紹介Activity
 */
public class AboutActivity extends AppCompatActivity {
    /** このクラスのタグ名 */
    private static final String TAG = AboutActivity.class.getSimpleName();

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        // アクションバー設定
        ActionBar bar = getSupportActionBar();
        bar.setTitle(R.string.title_about);
        bar.setDisplayHomeAsUpEnabled(true);

        // リスト項目を設定
        List<SimpleListAdapter.Item> items = new ArrayList<>();
        // The value comes from getAppVersion, so it is blank when the package lookup fails.
        items.add(new SimpleListAdapter.Item(R.string.about_version, getAppVersion()));
        items.add(new SimpleListAdapter.Item(R.string.about_copyright, getResources().getString(R.string.app_copyright)));
        // A null value means this row shows only its title.
        items.add(new SimpleListAdapter.Item(R.string.about_oss, null));

        // リストアダプタを設定
        SimpleListAdapter adapter = new SimpleListAdapter(this, items);
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // タップ項目によって処理
                SimpleListAdapter.Item item = (SimpleListAdapter.Item) parent.getItemAtPosition(position);
                // Dispatch goes by the title resource id rather than the position, so the rows can
                // be reordered without breaking the tap.
                if (item.getTitleStringId() == R.string.about_oss) {
                    // オープンソースへ遷移
                    startOpenSourceActivity();
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void finish() {
        super.finish();
        // Called right after super.finish so the grow animation replaces the default closing
        // transition.
        overridePendingTransition(R.anim.grow_fade_in, R.anim.grow_fade_out);
    }

    /**
     * アプリのバージョンを取得します.
     * @return アプリのバージョン
     */
    private String getAppVersion() {
        String appVersion;
        try {
            // Reads versionName from the package info of this app's own package.
            appVersion = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Package not found : " + getPackageName());
            // Falls back to an empty string so the version row still builds, with a warning in the
            // log.
            appVersion = "";
        }

        return appVersion;
    }

    /**
     * オープンソースのActivityへ遷移します.
     */
    private void startOpenSourceActivity() {
        Intent intent = new Intent(getApplication(), OpenSourceActivity.class);
        startActivity(intent);
        // Called right after startActivity so the shrink animation replaces the default opening
        // transition.
        overridePendingTransition(R.anim.shrink_fade_in, R.anim.shrink_fade_out);
    }
}
