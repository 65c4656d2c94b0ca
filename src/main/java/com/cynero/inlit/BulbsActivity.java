/*
 * Shows the stored bulbs in a grid and lets the user connect to one, rename one or start a new
 * scan. The database is opened in onCreate and closed in onDestroy. The grid uses the shared list
 * from BulbDBManager.getBulbs, which loadBulbs adds an icon and a saved name to, so a refresh
 * reloads that list and notifies the static adapter. A tap looks up the row's hwid and either asks
 * MainActivity to connect or, if the row is already marked, selects it and goes back. A long press
 * opens a rename screen whose result updates both the preferences and the database. State is
 * shared with MainActivity through static arrays indexed by grid position.
 */
package com.cynero.inlit;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cynero.inlitBT4.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BulbsActivity extends Activity  {

    private static final String TAG = "BulbsActivity";
    private GridView mGVGrid;
    /**
     * Static, so other code can refresh the grid; it holds the list that getBulbs returns.
     */
    public static SimpleAdapter mSAGrid;
    public String temp1,temp2;

    private android.widget.AdapterView.OnItemClickListener mOnItemClicklistener = new android.widget.AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id){
            // tv3 shows the row's "hwid" value (see the adapter mapping in onCreate), so its text
            // is the lookup key.
            TextView TVHWID = (TextView)view.findViewById(R.id.tv3);
            ImageView circle = (ImageView)view.findViewById(R.id.iv1);
            String sHWID = TVHWID.getText().toString();
            List<Bulb> LBList = new ArrayList<Bulb>();
            Bulb bulb = BulbDBManager.queryBulb(sHWID);
            // The list holds the single lookup result.
            LBList.add(bulb);
            if (!LBList.isEmpty()) {
                Iterator IIter = LBList.iterator();
                while (IIter.hasNext()) {
                    bulb = (Bulb) IIter.next();
                    // numberArray[position] false means this row is not yet marked connected; true
                    // means it is, so the tap selects it instead of connecting.
                    if(MainActivity.numberArray[position] == false) {
                        if (MainActivity.mConnectionState[position] == MainActivity.connectionStateEnum.isConnected) {
                            Log.e(TAG, "正在扫描,不进行连接");
                        }
                        else {
                            MainActivity.select(position, bulb.mTitle,bulb.mHWID); //连接蓝牙灯
                        }
                        // The icon changes on the tap itself, without waiting for the connection.
                        circle.setBackgroundResource(R.drawable.light_pl_2);
                    }
                    else {
                        Log.d(TAG, "已连接，应该跳到开关主界面");
                        MainActivity.selectLightID = position;
                        // The activity runs inside a parent activity, so back is sent to the
                        // parent.
                        getParent().onBackPressed();
                        }
                }
            }
            else
            {
                Log.e(TAG, "点击灯泡在数据库没有找到相关信息");
            }
            // The result, with the looked-up bulb list under "PARCEL", is set on the parent, not
            // on this activity.
            getParent().setResult(Activity.RESULT_OK,
                    new Intent().putParcelableArrayListExtra("PARCEL", (ArrayList<? extends Parcelable>) LBList));
        }
    };


    private View.OnClickListener m_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.ib_menu:

                    getParent().onBackPressed();
                    break;

                case R.id.ib_search:
                    buttonScanOnClickProcess();
                    break;
            }
        }
    };

    private android.widget.AdapterView.OnItemLongClickListener m_OnItemLongClickListener = new android.widget.AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

            if (0 <= position && position < mSAGrid.getCount()) {
                // Request code 1 is the one onActivityResult checks.
                startActivityForResult(new Intent(BulbsActivity.this,
                        BulbRenameActivity.class)
                        .putExtra("EXTRA_ITEM_POSITION", position), 1);
            } else {
                Log.e(TAG, "长按事件项的灯泡越界！");
            }


            return true;
        }
    };



    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bulbs);

        // Must run before loadBulbs, or getBulbs finds no open database and returns null or stale
        // rows.
        BulbDBManager.openBulbs(this); //打开数据库

        MainActivity.mConnectionState[MainActivity.groupnum] = MainActivity.connectionStateEnum.isScanning;

        // This activity's result stays canceled; taps set a result only on the parent.
        setResult(Activity.RESULT_CANCELED);

        ImageButton IBTmp = (ImageButton)findViewById(R.id.ib_menu);
        IBTmp.setOnClickListener(m_OnClickListener);
        IBTmp = (ImageButton)findViewById(R.id.ib_search);
        IBTmp.setOnClickListener(m_OnClickListener);

        //读取初始灯泡名称
        List<Map<String, Object>> LMList = loadBulbs();

        // Map keys bind to views in order: BRIGHT to tv1, LIGHT_TITLE to tv2, hwid to tv3, and the
        // LIGHT_PL drawable id to iv1.
        mSAGrid = new SimpleAdapter(this, LMList, R.layout.bulb_list_item,
                new String[]{"BRIGHT", "LIGHT_TITLE","hwid","LIGHT_PL"},
                new int[]{R.id.tv1, R.id.tv2,R.id.tv3,R.id.iv1});
        mGVGrid = (GridView) findViewById(R.id.gv_bulbs);
        mGVGrid.setAdapter(mSAGrid);
        mGVGrid.setOnItemClickListener(mOnItemClicklistener);
        mGVGrid.setOnItemLongClickListener(m_OnItemLongClickListener);

    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BulbDBManager.closeBulbs();
    }

    void buttonScanOnClickProcess() {


        //重新扫描清除接收器数组和数据库数据
        MainActivity.selectLightID = -1;
        // Disconnects the current group, then clears the found devices and deletes every stored
        // bulb before reloading.
        MainActivity.mBluetoothLeService[MainActivity.groupnum].disconnect();
        MainActivity.mLeDevices.clear();
        BulbDBManager.deleteBulb();

        //读取初始灯泡名称
        loadBulbs();
        // Works because loadBulbs refilled the list object the adapter already holds; after
        // deleteBulb that list is empty.
        mSAGrid.notifyDataSetChanged();
        // Resets 20 entries, so numberArray must have at least 20 slots; no row depends on it here
        // because the rows were just deleted.
        for(int i = 0;i < 20; i++ ){
            MainActivity.numberArray[i] = false;    //置为初始状态
        }

        Intent intent = new Intent();
        intent.setAction("BulbaActivity.scanLeDevice.broadcast");
        // A global broadcast; whichever receiver handles this action starts the scan.
        sendBroadcast(intent);
    }


    /**
     * Reloads the bulb rows into the list the grid shows and marks each with its icon and title.
     * The stored name is keyed by hwid. Rows with no saved name show "title".
     */
    private List<Map<String, Object>> loadBulbs() {
        SharedPreferences sp = getSharedPreferences("Name_MAC",0);  //打开存储器中Name_MAC，如果不存在则穿件它
        List<Map<String, Object>> LMList = BulbDBManager.getBulbs();
        // numberArray is indexed by row position, so it only lines up if the rows come back in the
        // same order as MainActivity's entries.
        for (int i = 0; i < LMList.size();i++){
            Map<String, Object> Map1 = LMList.get(i);
            Map1.put("LIGHT_PL", MainActivity.numberArray[i]?R.drawable.light_pl_2:R.drawable.light_pl);  //标记
            String str = Map1.get("hwid").toString();
            // The grid shows the saved name from preferences, not the database title.
            Map1.put("LIGHT_TITLE", sp.getString(str,"title"));
        }
        return LMList;
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.d(TAG, "onActivityResult");
        if (1 == requestCode && Activity.RESULT_OK == resultCode && null != data) {
            final int iPos = data.getIntExtra("EXTRA_ITEM_POSITION", -1);
            if (0 <= iPos) {
                // getBulbs reloads the list, dropping the added keys until the loadBulbs call
                // below; an iPos past the end throws.
                String bulbHWID = (String) BulbDBManager.getBulbs().get(iPos).get("hwid");
                Bulb BBulb = BulbDBManager.queryBulb(bulbHWID);
                // For an empty or missing name only the database gets "Untitled"; preferences are
                // left alone, so the grid keeps the old saved name or "title".
                if (null == data.getStringExtra("EXTRA_ITEM_NAME") ||
                        "".equals(data.getStringExtra("EXTRA_ITEM_NAME"))) {
                    BBulb.mTitle = "Untitled";
                } else {
                    //将信息传输到储存器中存储
                    SharedPreferences sp = getSharedPreferences("Name_MAC",0);  //打开存储器中Name_MAC，如果不存在则穿件它
                    SharedPreferences.Editor editor = sp.edit();    //获取编辑器
                    BBulb.mTitle = data.getStringExtra("EXTRA_ITEM_NAME");
                    editor.putString(BBulb.mHWID,BBulb.mTitle);
                    // commit writes synchronously before the grid reloads.
                    editor.commit();    //提交
                }
                // Stores the new title under the bulb's pkid.
                BulbDBManager.updateBulb(BBulb);
                // Refills the same list the adapter holds, with each row's title and icon.
                loadBulbs();
                mSAGrid.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        super.onBackPressed();

    }



}
