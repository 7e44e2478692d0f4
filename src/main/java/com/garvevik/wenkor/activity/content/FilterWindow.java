/*
 * Drop-down filter popup with a search box, a row of four time buttons and a row of three sort
 * buttons, which reports the combined selection through OnConditionChanged. Every edit or
 * selection writes into cond and restarts a 2-second timer. When the timer fires, or when the
 * popup is dismissed, check compares cond with lastcond and calls the listener only if something
 * differs. The mask view is shown with the popup and hidden on dismiss.
 */
package com.garvevik.wenkor.activity.content;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Space;
import android.widget.TextView;

import com.garvevik.wenkor.R;
import com.garvevik.wenkor.view.RoundFrameLayout;

public class FilterWindow extends PopupWindow {

    private static final String TAG = FilterWindow.class.getSimpleName();

    private Context context;

    private View mask;

    private View contentView;

    private Handler handler = new Handler();

    /**
     * cond holds the live selection and lastcond the last one reported; init replaces both.
     */
    private Condition cond;
    private Condition lastcond;

    private RoundFrameLayout[] timeButtons = new RoundFrameLayout[4];
    private RoundFrameLayout[] sortButtons = new RoundFrameLayout[3];

    /**
     * Shared by the buttons and their labels, since select walks from a label up to its frame.
     */
    private View.OnClickListener btnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            select(view);
        }
    };

    private EditText edit;

    private OnConditionChanged conditionListener;

    public FilterWindow(View mask) {
        super(LayoutInflater.from(mask.getContext()).inflate(
                R.layout.window_filter, null), LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, true);
        this.mask = mask;
        contentView = getContentView();
        context = contentView.getContext();

        timeButtons[0] = (RoundFrameLayout) contentView.findViewById(R.id.t1);
        timeButtons[1] = (RoundFrameLayout) contentView.findViewById(R.id.t2);
        timeButtons[2] = (RoundFrameLayout) contentView.findViewById(R.id.t3);
        timeButtons[3] = (RoundFrameLayout) contentView.findViewById(R.id.t4);

        sortButtons[0] = (RoundFrameLayout) contentView.findViewById(R.id.s1);
        sortButtons[1] = (RoundFrameLayout) contentView.findViewById(R.id.s2);
        sortButtons[2] = (RoundFrameLayout) contentView.findViewById(R.id.s3);
        
        edit = (EditText)contentView.findViewById(R.id.edit);

        for (RoundFrameLayout v : timeButtons) {
            v.setOnClickListener(btnClick);
            // Listeners go on the child label as well, so a tap on the text also selects its
            // button.
            v.getChildAt(0).setOnClickListener(btnClick);
        }
        for (RoundFrameLayout v : sortButtons) {
            v.setOnClickListener(btnClick);
            v.getChildAt(0).setOnClickListener(btnClick);
        }

        setAnimationStyle(R.style.popwindow_top_animation);

        setBackgroundDrawable(context.getResources().getDrawable(
                android.R.color.white));

        // Reports any pending change at once and cancels the delayed check so it cannot fire again
        // after dismissal.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                check();

                FilterWindow.this.mask.setVisibility(View.GONE);
                handler.removeCallbacksAndMessages(null);
            }
        });

        // init runs before the watcher is attached, so its setText("") here does not reach cond.
        init();
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                cond.q = editable.toString();
                changed();
            }
        });
    }

    public void setOnConditionChanged(OnConditionChanged listener) {
        conditionListener = listener;
    }

    /**
     * The mask is made visible before the popup is placed y pixels down over it.
     */
    public void show(int y) {
        mask.setVisibility(View.VISIBLE);
        showAtLocation(mask, Gravity.NO_GRAVITY, 0, y);
        update();
    }

    public void init() {
        edit.setText("");
        cond = new Condition();
        lastcond = new Condition();
        select(timeButtons[0]);
        select(sortButtons[0]);
    }

    /**
     * Space children are skipped. The selected button's child index divided by 2 is stored, so the
     * child at index 4 stores 2. The row tag "time" decides whether cond.t or cond.s receives it,
     * so each row must carry a non-null tag. changed runs once per button, and each call only
     * restarts the same timer.
     */
    public void select(View v) {
        if (v instanceof TextView) {
            v = (View) v.getParent();
        }

        LinearLayout row = (LinearLayout) v.getParent();
        for (int i = 0; i < row.getChildCount(); i++) {
            if(row.getChildAt(i) instanceof Space){
                continue;
            }
            RoundFrameLayout button = (RoundFrameLayout) row.getChildAt(i);
            TextView label = (TextView) button.getChildAt(0);

            int color = context.getResources()
                    .getColor(R.color.hint_color);
            if (button == v) {
                color = context.getResources()
                        .getColor(R.color.main_color);
                if (row.getTag().equals("time")) {
                    cond.t = i/2;
                } else {
                    cond.s = i/2;
                }
            }

            button.setBorderColor(color);
            label.setTextColor(color);

            changed();
        }
    }

    /**
     * Drops any pending check and schedules a new one 2000 ms later, so a run of quick edits or
     * taps produces a single check after the last change.
     */
    private void changed() {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                check();
            }
        }, 2000);
    }

    /**
     * Copies field by field into lastcond, so the cond passed to the listener stays the live
     * object that later edits keep changing.
     */
    private void check() {
        if (!cond.q.equals(lastcond.q) || cond.t != lastcond.t || cond.s != lastcond.s) {
            lastcond.q = cond.q;
            lastcond.t = cond.t;
            lastcond.s = cond.s;

            Log.d(TAG, "changed:" + cond.q + "," + cond.t + "," + cond.s);

            if (conditionListener != null) {
                conditionListener.onChanged(cond);
            }
        }
    }
}
