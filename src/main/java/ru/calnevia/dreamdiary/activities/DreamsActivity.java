/*
 * Lists the stored dreams in an expandable list and leads to viewing, creating and deleting them.
 * Each refresh opens the database, reads every dream, builds a DreamAdapter from the icon and sort
 * preferences, and closes the database again. Refresh runs on creation, after a deletion, and when
 * a child activity started here returns. Tapping a dream opens ViewDreamActivity by id, the
 * options menu opens the editor, and a long press offers deletion. A newly saved dream also gets
 * its meanings fetched in the background by FetchMeaningsTask.
 */
package ru.calnevia.dreamdiary.activities;

import android.app.Activity;
import android.app.ExpandableListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.admob.android.ads.AdManager;

import java.util.List;

import ru.calnevia.dreamdiary.activities.editor.DreamEditorActivity;
import ru.calnevia.dreamdiary.activities.tasks.FetchMeaningsTask;
import ru.calnevia.dreamdiary.data.DBUtil;
import ru.calnevia.dreamdiary.data.DreamAdapter;
import ru.calnevia.dreamdiary.data.objecs.Dream;

public class DreamsActivity extends ExpandableListActivity {
    /**
     * Request codes that let onActivityResult tell a result from the editor apart from a return
     * from the viewer.
     */
    private static final int NEW_DREAM_REQUEST = 0;
    private static final int VIEW_DREAM = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dreams_list);
        AdManager.setTestDevices(new String[]{"emulator"});
        registerForContextMenu(getExpandableListView());
        refresh();
    }

    private void refresh() {
        // Each refresh opens and closes its own DBUtil, so it can be called while another instance
        // is open, as onContextItemSelected does.
        DBUtil dbUtil = new DBUtil(getApplicationContext());
        try {
            dbUtil.open();
            List<Dream> dreams = dbUtil.getDreams();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            boolean showIcons = sp.getBoolean("show_icons", true);
            String mode = sp.getString("sort_mode", "0");
            ExpandableListAdapter adapter = new DreamAdapter(
                    getApplicationContext(),
                    showIcons ?
                            R.layout.dream_list_item_icon : R.layout.dream_list_item, dreams, showIcons,
                    DreamAdapter.AdapterMode.values()[Integer.valueOf(mode)]
            );
            setListAdapter(adapter);
        } finally {
            dbUtil.close();
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Child row views carry their Dream as the tag. Only its id is passed on to the viewer.
        Dream dream = (Dream) v.getTag();

        Intent i = new Intent(this, ViewDreamActivity.class);
        Bundle b = new Bundle();
        b.putLong("DREAM", dream.getId());
        i.putExtras(b);
        startActivityForResult(i, VIEW_DREAM);
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.select_action);
        // There is a single item with id 0. onContextItemSelected never checks the id, so choosing
        // it deletes.
        menu.add(0, 0, 0, R.string.delete_dream);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        Dream dream = (Dream) info.targetView.getTag();
        // A row whose view has no Dream tag gives null here, and nothing is deleted.
        if (dream != null) {
            DBUtil dbUtil = new DBUtil(getApplicationContext());
            try {
                dbUtil.open();
                dbUtil.deleteDream(dream);
                refresh();
                Toast.makeText(getApplicationContext(), R.string.dream_deleted, Toast.LENGTH_SHORT).show();
            } finally {
                dbUtil.close();
            }
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.list_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add_dream:
                Intent intent = new Intent(this, DreamEditorActivity.class);
                startActivityForResult(intent, NEW_DREAM_REQUEST);
                break;
        }

        // Returns true for every item, including ids not handled above.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == NEW_DREAM_REQUEST && resultCode == Activity.RESULT_OK) {
            // The editor returns the saved dream's id under "DREAM". With -1 only the meaning
            // lookup is skipped; the toast and refresh still run.
            long dreamId = data.getLongExtra("DREAM", -1);
            if (dreamId != -1) {
                new FetchMeaningsTask(this).execute(dreamId);
            }

            Toast.makeText(getApplicationContext(), R.string.dream_saved, Toast.LENGTH_SHORT).show();
            refresh();
        } else if (requestCode == VIEW_DREAM) {
            refresh();
        }
    }
}
