package com.welrerel.omadm.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.quavarel.device.functions.Applications;
import com.android.quavarel.device.functions.Bluetooth;
import com.android.quavarel.device.functions.DeviceAdminController;
import com.android.quavarel.device.functions.Memory;
import com.android.quavarel.device.functions.PhoneInfo;
import com.android.quavarel.device.functions.Wifi;
import com.android.quavarel.util.Logger2;
import com.android.quavarel.util.RecursiveDeleter;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.EventsBroadcaster;
import com.welrerel.omadm.R;
import com.welrerel.omadm.db.Profile;
import com.welrerel.omadm.db.ProfileDB;

import java.util.ArrayList;
import java.util.List;

/**
 * Debug screen that shows entries reported through onNewLog as coloured rows and can broadcast the
 * "welrerel_debug" profile as an accepted trigger.
 */
public class DebugActivity extends Activity implements RecursiveDeleter.LogListener {
    private CustomAdapter adapter;
    private Handler handler;
    private ListView listview;
    private ToggleButton btn_toggle;
    private Button btn_edit;
    private Button btn_trigger;
    private DeviceAdminController admin;
    private MediaPlayer mp;
    private RecursiveDeleter logcat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.debug_layout);

        logcat = new RecursiveDeleter();
        handler = new Handler();
        adapter = new CustomAdapter(this);
        admin = new DeviceAdminController(this, DeviceAdminReceiver.class);

        // The listener is registered here, but entries only start flowing when the trigger button
        // calls start().
        logcat.addListener(this);

        btn_edit = (Button) findViewById(R.id.btn_edit);
        btn_trigger = (Button) findViewById(R.id.btn_trigger);
        btn_toggle = (ToggleButton) findViewById(R.id.btn_toggle);
        listview = (ListView) findViewById(R.id.listView1);
        mp = MediaPlayer.create(this, R.raw.ding);

        listview.setAdapter(adapter);

        btn_toggle
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton button,
                                                 final boolean isChecked) {

                        // Admin activation runs on a separate thread, keeping the UI thread free
                        // while requestAdminActivation(30000L) runs.
                        new Thread() {

                            @Override
                            public void run() {
                                if (isChecked) {
                                    admin.requestAdminActivation(30000L);
                                } else {
                                    admin.removeAdmin();
                                }
                            }
                        }.start();
                    }
                });
        btn_edit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent intent = new Intent(DebugActivity.this, ProfileListActivity.class);
                startActivity(intent);
            }

        });

        btn_trigger.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The list is emptied before the log is cleared and restarted, so the rows show
                // only the new session. clear() does not notify the adapter, so the ListView
                // refreshes on the next add.
                adapter.clear();
                logcat.clearLogcat();
                logcat.start();

                // The profile is fetched and the database closed before broadcasting. If no
                // profile named "welrerel_debug" exists, only a toast is shown.
                ProfileDB trigDB = ProfileDB.open(DebugActivity.this);
                Profile trig = trigDB.fetchProfile("welrerel_debug");
                trigDB.close();

                if (trig != null) {
                    Logger2.Printer.printlnString("STARTING SESSION");
                    EventsBroadcaster.broadcastTriggerAccepted(DebugActivity.this, trig);
                } else {
                    Toast.makeText(DebugActivity.this, "No profile found", Toast.LENGTH_LONG).show();
                }
            }

        });

        listview.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                ListView lw = listview;
                // Auto-scroll stays on only while the last row is visible, e.g. first 10 + visible
                // 5 == total 15. The sound plays only on the switch into ALWAYS_SCROLL, not on
                // every scroll event, and scrolling up turns auto-scroll off.
                if ((firstVisibleItem + visibleItemCount == totalItemCount)) {
                    if (lw.getTranscriptMode() != AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL) {
                        listview.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                        mp.start();
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mp.pause();
                            }
                        });
                    }
                } else {
                    lw.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                }
            }
        });

    }

    private void test() {
        Memory memory = new Memory(this);
        PhoneInfo phone = new PhoneInfo(this);
        Wifi wifi = new Wifi(this);
        Bluetooth bluetooth = new Bluetooth(this);

        Logger2.Printer.printfInt("Free Memory: %d%%\n", memory.getUsedPercent());
        Logger2.Printer.printfInt("Userd Memory: %d%%\n", memory.getFreePercent());
        Logger2.Printer.printfInt("Signal Strength: %d%%\n", phone.getSignalLevel());
        Logger2.Printer.printfInt("Network Type: %s\n", phone.getNetworkType());
        Logger2.Printer.printfInt("WifiSignal: %d%%\n", wifi.getSignalPercent());
        Logger2.Printer.printfBoolean("Bluetooth discoverable: %s\n", bluetooth.isDiscoverable());
        Logger2.Printer.printfBoolean("Roaming: %b\n", phone.isRoaming());

        Logger2.Printer.printlnString("###BUILD###");
        Logger2.Printer.printlnString(Build.BOARD);
        Logger2.Printer.printlnString(Build.BOOTLOADER);
        Logger2.Printer.printlnString(Build.BRAND);
        Logger2.Printer.printlnString(Build.DEVICE);
        Logger2.Printer.printlnString(Build.DISPLAY);
        Logger2.Printer.printlnString(Build.FINGERPRINT);
        Logger2.Printer.printlnString(Build.HARDWARE);
        Logger2.Printer.printlnString(Build.HOST);
        Logger2.Printer.printlnString(Build.ID);
        Logger2.Printer.printlnString(Build.MANUFACTURER);
        Logger2.Printer.printlnString(Build.MODEL);

        Logger2.Printer.printlnString(Build.PRODUCT);
        Logger2.Printer.printlnString(Build.TAGS);
        Logger2.Printer.printlnLong(Build.TIME);
        Logger2.Printer.printlnString(Build.TYPE);
        Logger2.Printer.printlnString("unknown");

        Logger2.Printer.printlnString(Build.USER);
        Logger2.Printer.printlnString("######\n ");

        Logger2.Printer.printlnString("###VERSION###");
        Logger2.Printer.printlnString(Build.VERSION.CODENAME);
        Logger2.Printer.printlnString(Build.VERSION.INCREMENTAL);
        Logger2.Printer.printlnString(Build.VERSION.RELEASE);
        Logger2.Printer.printlnInt(Build.VERSION.SDK_INT);
        Logger2.Printer.printlnString("######\n ");

        Applications apps = new Applications(this);
        Logger2.Printer.printlnString("embedded = " + apps.getAppLabel("com.welrerel.ccdm"));
    }

    /**
     * The adapter list is not synchronized, so whatever thread calls onNewLog, rows are added only
     * through this handler, created on the UI thread in onCreate.
     */
    private void addLine(final int color, final RecursiveDeleter.LogEntry message) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                LogEntryData data = new LogEntryData();
                data.message = message;
                data.color = color;
                adapter.add(data);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logcat.stopLogcat();
        mp.release();
    }

    @Override
    public void onNewLog(RecursiveDeleter.LogEntry message) {
        // Levels other than D, I, W and E, including V, keep white.
        int color = Color.WHITE;
        switch (message.level) {
            case 'V':
                break;
            case 'D':
                color = 0xFF00BFFF;
                break;
            case 'I':
                color = 0xFF7FFF00;
                break;
            case 'W':
                color = Color.YELLOW;
                break;
            case 'E':
                color = Color.RED;
                break;
        }
        addLine(color, message);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // setChecked fires the checked-change listener when the state differs, so resuming can
        // start the admin request thread without the user touching the toggle.
        boolean enabled = admin.isAdminActive();
        btn_toggle.setChecked(enabled);
    }

    public enum Type {
        V, D, I, W, E
    }

    private class LogEntryData {
        RecursiveDeleter.LogEntry message;
        int color;

        boolean highlighted;
    }

    private static class LogEntryView {
        TextView tag;
        TextView msg;
    }

    private class CustomAdapter extends BaseAdapter {

        private List<LogEntryData> list;
        private LayoutInflater inflater;
        private View lastView;

        public CustomAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            list = new ArrayList<>();
        }

        /**
         * Notifying in finally refreshes the ListView even if add throws.
         */
        public boolean add(LogEntryData message) {

            try {
                return list.add(message);
            } finally {
                notifyDataSetChanged();
            }
        }

        public void clear() {
            list.clear();
        }

        public int getCount() {
            return list.size();
        }

        public LogEntryData getItem(int i) {
            return list.get(i);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getLastView() {
            return lastView;
        }

        /**
         * Rows are recycled through the view tag. A recycled view must carry a LogEntryView
         * holder, which only this method sets.
         */
        public View getView(int i, View view, ViewGroup viewgroup) {
            LogEntryView holder = new LogEntryView();
            if (view == null) {
                view = inflater.inflate(R.layout.log_row, null);
                holder.tag = (TextView) view.findViewById(R.id.textView1);
                holder.msg = (TextView) view.findViewById(R.id.textView2);
                view.setTag(holder);
            } else {
                holder = (LogEntryView) view.getTag();
            }

            LogEntryData data = list.get(i);
            holder.tag.setText(data.message.tag);
            holder.msg.setText(data.message.message);
            holder.msg.setTextColor(data.color);

            // lastView is the row most recently bound, not necessarily the bottom row.
            lastView = view;
            return view;
        }
    }
}
