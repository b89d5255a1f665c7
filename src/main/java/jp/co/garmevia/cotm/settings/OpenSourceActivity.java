/*
 * Lists the open-source libraries the app credits and shows one library's information in a
 * MessageDialog when its row is tapped. Each item's tag carries a path string read from resources.
 * The click listener reads that tag back and passes it to showOpenSourceDialog. The up button and
 * the exit animation work the same way as on the about screen.
 */
package jp.co.garmevia.cotm.settings;

import android.content.res.Resources;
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
import jp.co.garmevia.cotm.widget.MessageDialog;
import jp.co.garmevia.cotm.widget.SimpleListAdapter;

/**
 * オープンソースライセンス一覧Activity
 */
public class OpenSourceActivity extends AppCompatActivity {
    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        // アクションバー設定
        ActionBar bar = getSupportActionBar();
        // Kept in a local because each of the six items below reads one path string from it.
        Resources resources = getResources();

        bar.setTitle(R.string.title_oss);
        bar.setDisplayHomeAsUpEnabled(true);

        // リスト項目を設定
        List<SimpleListAdapter.Item> items = new ArrayList<>();
        // The third argument is the item's tag, holding the path string. The null value leaves
        // only the title shown.
        items.add(new SimpleListAdapter.Item(R.string.oss_app_compat_v4, null, resources.getString(R.string.path_oss_app_compat_v4)));
        items.add(new SimpleListAdapter.Item(R.string.oss_app_compat_v7, null, resources.getString(R.string.path_oss_app_compat_v7)));
        items.add(new SimpleListAdapter.Item(R.string.oss_disk_lru_cache, null, resources.getString(R.string.path_oss_disk_lru_cache)));
        items.add(new SimpleListAdapter.Item(R.string.oss_libjpeg, null, resources.getString(R.string.path_oss_libjpeg)));
        items.add(new SimpleListAdapter.Item(R.string.oss_libpng, null, resources.getString(R.string.path_oss_libpng)));
        items.add(new SimpleListAdapter.Item(R.string.oss_libharu, null, resources.getString(R.string.path_oss_libharu)));

        // リストアダプタを設定
        SimpleListAdapter adapter = new SimpleListAdapter(this, items);
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // タップ項目の情報を表示
                SimpleListAdapter.Item item = (SimpleListAdapter.Item) parent.getAdapter().getItem(position);
                // The tag is read back as an Object, and every item built in onCreate stores a
                // String there, so the cast matches.
                showOpenSourceDialog((String) item.getTag());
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
                // Up navigation goes through finish so the grow animation plays.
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
        // Must follow super.finish so it overrides this activity's closing transition.
        overridePendingTransition(R.anim.grow_fade_in, R.anim.grow_fade_out);
    }

    /**
     * オープンソースの情報を表示するダイヤログを表示します.
     * @param path 項目に設定されたパス
     */
    private void showOpenSourceDialog(String path) {
        // The path is handed to MessageDialog unchanged, and the remaining three arguments are
        // passed as 0.
        MessageDialog dialog = MessageDialog.newInstance(path, 0, 0, 0);
        // The class name is used as the fragment tag.
        dialog.show(getSupportFragmentManager(), MessageDialog.class.getName());
    }
}
