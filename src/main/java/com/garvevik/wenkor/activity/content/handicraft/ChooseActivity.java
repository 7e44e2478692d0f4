/*
 * Screen for choosing a handicraft product type and a quantity, then continuing to the order
 * screen. The product info is loaded by id from the intent. Its types are laid out as buttons, six
 * per inflated row, with count used as the slot index while they are added. After loading, count
 * holds the chosen quantity again, which the plus and minus buttons keep between 0 and 4. The
 * total shown is the loaded unit price times count once a type is selected.
 */
package com.garvevik.wenkor.activity.content.handicraft;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.garvevik.wenkor.R;
import com.garvevik.wenkor.activity.WenkorActivity;
import com.garvevik.wenkor.data.Cache;
import com.garvevik.wenkor.data.Global;
import com.garvevik.wenkor.data.HandicraftInfo;
import com.garvevik.wenkor.data.HandicraftType;
import com.garvevik.wenkor.data.Response;
import com.garvevik.wenkor.util.Util;

public class ChooseActivity extends WenkorActivity {
    private TextView countview;
    private TextView totalview;
    private LinearLayout typelist;

    /**
     * The row view currently being filled. A new row is inflated every sixth type.
     */
    private View current;
    private int count = 0;
    private int price;
    /**
     * The selected type button, whose tag holds its HandicraftType. While it is null the total
     * stays at ¥ 0.
     */
    private TextView currenttypeview = null;


    /**
     * Shows price * count through Util.currencyString. For example, price 1500 and count 3 pass
     * 4500.
     */
    private void updatetotal() {
        if (currenttypeview == null)
            totalview.setText("¥ 0");
        else
            totalview.setText("¥ "+Util.currencyString(price * count));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String id = getIntent().getStringExtra("id");

        title.setTitle("选择商品类型");
        title.setBack(null, null);
        title.setOk("下一步", new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both a quantity above zero and a selected type are required before the id, type
                // id and count are sent to TicketActivity.
                if (count == 0 || currenttypeview == null) {
                    Toast.makeText(ChooseActivity.this, "请先选择类型和数量", Toast.LENGTH_SHORT).show();
                    return;
                }

                HandicraftType p = (HandicraftType) currenttypeview.getTag();
                TicketActivity.show(ChooseActivity.this,id,p.id,count);
            }
        });

        View v = addView(R.layout.activity_handicraft_choose);
        countview = (TextView) v.findViewById(R.id.count);
        totalview = (TextView) v.findViewById(R.id.total);
        typelist = (LinearLayout) v.findViewById(R.id.typelist);

        v.findViewById(R.id.add).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ++count;
                // Caps the quantity at 4.
                if (count > 4)
                    count = 4;
                countview.setText("" + count);

                updatetotal();
            }
        });
        v.findViewById(R.id.minus).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                --count;
                // Keeps the quantity from going below 0.
                if (count < 0)
                    count = 0;
                countview.setText("" + count);

                updatetotal();
            }
        });

        Global.cache.loadResp("handicraft_info?id="+id, new TypeToken<Response<HandicraftInfo>>() {}.getType(), new Cache.OnRespLoaded<HandicraftInfo>() {
            @Override
            public int process(HandicraftInfo info) {
                // Types are added in server order, so the first six fill the first row. A quantity
                // chosen before the info arrived is kept aside while count serves as the slot index.
                int chosen = count;
                count = 0;
                for (HandicraftType t: info.type) {
                    addTypeItem(t);
                }
                count = chosen;
                // The unit price is kept for updatetotal.
                price = info.price;
                return 5;
            }
        });
    }

    private void addTypeItem(HandicraftType t) {
        TextView v = null;
        // With count as the slot index, 8 types give a full first row t1 to t6 and a second row
        // using t1 and t2. Slots left unused keep their layout visibility.
        switch (count % 6) {
            case 0:
                current = addTypeItemView();
                v = (TextView) current.findViewById(R.id.t1);
                break;
            case 1:
                v = (TextView) current.findViewById(R.id.t2);
                break;
            case 2:
                v = (TextView) current.findViewById(R.id.t3);
                break;
            case 3:
                v = (TextView) current.findViewById(R.id.t4);
                break;
            case 4:
                v = (TextView) current.findViewById(R.id.t5);
                break;
            case 5:
                v = (TextView) current.findViewById(R.id.t6);
                break;
        }

        v.setVisibility(View.VISIBLE);
        v.setText(t.text);
        v.setTag(t);
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the previous selection to the unselected border and grey text before
                // highlighting this one, so only one type looks selected.
                if (currenttypeview != null) {
                    currenttypeview.setBackgroundResource(R.drawable.play_radius_border);
                    currenttypeview.setTextColor(0xffa0a0a0);
                }
                currenttypeview = (TextView) v;
                currenttypeview.setBackgroundResource(R.drawable.play_radius_border_choose);
                currenttypeview.setTextColor(Color.WHITE);
                updatetotal();
            }
        });
        // Advances the slot index for the next type.
        ++count;
    }

    /**
     * Inflates one six-slot row and appends it full-width to typelist.
     */
    private View addTypeItemView() {
        View v = LayoutInflater.from(this).inflate(R.layout.view_handicraft_choose_type_item, null);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        typelist.addView(v, p);
        return v;
    }
}
