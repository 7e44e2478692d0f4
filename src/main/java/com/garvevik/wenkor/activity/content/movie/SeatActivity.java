/*
 * Shows the seat map for one showing, lets the user pick seats and passes the chosen seat ids to
 * TicketActivity. onCreate reads the extras, requests the seat layout and unit price for the id,
 * and listens to SeatView for selection changes. Each change refreshes the seat badges, the hint
 * and the total price. seatsstr and unitprice are shared between that listener and onPay.
 */
package com.garvevik.wenkor.activity.content.movie;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.garvevik.wenkor.R;
import com.garvevik.wenkor.activity.WenkorActivity;
import com.garvevik.wenkor.data.Cache;
import com.garvevik.wenkor.data.Global;
import com.garvevik.wenkor.data.Response;
import com.garvevik.wenkor.data.SeatInfo;
import com.garvevik.wenkor.util.Util;
import com.garvevik.wenkor.view.seat.OnChangeListener;
import com.garvevik.wenkor.view.seat.SeatItem;
import com.garvevik.wenkor.view.seat.SeatView;

import java.util.ArrayList;
import java.util.List;

public class SeatActivity extends WenkorActivity {
    private static final String TAG = SeatActivity.class.getSimpleName();

    /**
     * The url argument is stored under the key "imgurl", which onCreate reads back.
     */
    public static void show(Activity activity, String id, String placename, String addr, String moviename, String info, String url) {
        Intent intent = new Intent(activity, SeatActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("placename", placename);
        intent.putExtra("addr", addr);
        intent.putExtra("moviename", moviename);
        intent.putExtra("info", info);
        intent.putExtra("imgurl", url);
        activity.startActivity(intent);
        Util.activityInAnim(activity);
    }

    private String id;
    private String placename;
    private String addr;
    private String moviename;
    private String movieinfo;
    private String imgurl;

    /**
     * Badge slots filled by position in the selection list: slot i shows the i-th selected seat.
     */
    private FrameLayout[] seats = new FrameLayout[4];
    private TextView hinttext;

    private ArrayList<String> seatsstr = new ArrayList<String>();

    /**
     * Holds -1 until the get_seat response sets it.
     */
    private int unitprice = -1;
    private SeatView seatview;
    private TextView pricetxt;


    /**
     * Takes a View, the signature used for click handlers declared in layouts. With nothing
     * selected it shows a toast; otherwise it forwards the selected seat ids with the showing's
     * details.
     */
    public void onPay(View v) {
        if (seatsstr.size() == 0) {
            Toast.makeText(this, "请选择座位", Toast.LENGTH_SHORT).show();
        } else {
            TicketActivity.show(this, id, seatsstr, moviename, placename, movieinfo, imgurl);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        id = getIntent().getStringExtra("id");
        imgurl = getIntent().getStringExtra("imgurl");
        movieinfo = getIntent().getStringExtra("info");
        placename = getIntent().getStringExtra("placename");
        addr = getIntent().getStringExtra("addr");
        moviename = getIntent().getStringExtra("moviename");
        title.setTitle(placename);
        title.setBack(null, null);

        View v = addView(R.layout.activity_seat);
        seats[0] = (FrameLayout) v.findViewById(R.id.seat1);
        seats[1] = (FrameLayout) v.findViewById(R.id.seat2);
        seats[2] = (FrameLayout) v.findViewById(R.id.seat3);
        seats[3] = (FrameLayout) v.findViewById(R.id.seat4);
        hinttext = (TextView) v.findViewById(R.id.hint);
        seatview = (SeatView) findViewById(R.id.seatview);
        pricetxt = (TextView) findViewById(R.id.price);

        Global.cache.queryResp("get_seat?id=" + id, new TypeToken<Response<SeatInfo>>() {
        }.getType(), new Cache.OnRespLoaded<SeatInfo>() {
            @Override
            public int process(SeatInfo info) {
                // Stores the price for the listener's total and hands the seat layout to the view.
                unitprice = info.unitprice;
                seatview.setDefine(info.map);
                return 0;
            }
        });

        ((TextView) v.findViewById(R.id.name)).setText(moviename);
        ((TextView) v.findViewById(R.id.info)).setText(movieinfo);

        seatview.setOnChangeListener(new OnChangeListener() {
            @Override
            public void OnChange(List<SeatItem> list) {
                // Every slot is hidden first, then shown again only for the current selection, so
                // deselected seats disappear.
                for (FrameLayout s : seats)
                    s.setVisibility(View.GONE);
                if (list.size() == 0)
                    hinttext.setVisibility(View.VISIBLE);
                else
                    hinttext.setVisibility(View.GONE);
                // The ids are rebuilt in selection order and are what onPay forwards.
                seatsstr.clear();
                for (int i = 0; i < list.size(); ++i) {
                    seatsstr.add(list.get(i).getId());
                    seats[i].setVisibility(View.VISIBLE);
                    SeatItem item = list.get(i);
                    ((TextView) (seats[i].getChildAt(1))).setText(item.getName());
                }
                // The total is the number of seats times the unit price; for example, 3 seats at
                // 4500 give currencyString(13500).
                pricetxt.setText(Util.currencyString(list.size() * unitprice));
            }
        });
    }
}
