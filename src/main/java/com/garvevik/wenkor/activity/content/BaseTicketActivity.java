/*
 * Base activity for the ticket payment screens. A subclass sets its layout, calls baseinit to bind
 * the shared views, fills the ticket list and may call setTimeout and setImage. The pay buttons
 * record the chosen method in paymod. onTicket opens the ticket panel, and its tab bar shows the
 * tickets of one type at a time. Tapping a row updates useticket: type 0 allows one choice, and
 * type 1 allows up to maxCanUseTicket. payok shows a dialog and then returns to MainActivity.
 */
package com.garvevik.wenkor.activity.content;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.garvevik.wenkor.R;
import com.garvevik.wenkor.activity.MainActivity;
import com.garvevik.wenkor.data.Cache;
import com.garvevik.wenkor.data.Global;
import com.garvevik.wenkor.data.PrePayMovieTicket;
import com.garvevik.wenkor.data.Response;
import com.garvevik.wenkor.util.ImgUtil;
import com.garvevik.wenkor.util.Util;
import com.garvevik.wenkor.view.ScrollButtonsView;
import com.garvevik.wenkor.view.TitleView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class BaseTicketActivity extends Activity
{
	private final static String TAG = BaseTicketActivity.class.getSimpleName();

	/**
	 * Seconds left in the countdown. The runnable posted by setTimeout lowers it by one each
	 * second, and timeoutTxt shows it.
	 */
	private int timeout;
	private TextView timeoutTxt;
	/**
	 * Makes sbvinit run once, so the tab buttons and listeners are not added again each time the
	 * panel opens.
	 */
	private boolean sbvInitDone = false;

	private Handler handler = new Handler();
	
	/**
	 * Values stored in paymod, which stays PAY_UNKNWON until a pay button is tapped.
	 */
	protected final static int PAY_WK = 0;
	protected final static int PAY_WX = 1;
	protected final static int PAY_ZFB = 2;
	protected final static int PAY_UNKNWON = -1;
	protected ImageView paywx;
	protected ImageView payzfb;
	protected ImageView paywk;
	protected LinearLayout ticketContent;
	protected EditText ticketid;
	protected List<PrePayMovieTicket> ticket;
	protected View ticketView;
	protected int paymod = PAY_UNKNWON;
	/**
	 * Keys from getTicketKey for the selected tickets. Being a set, it ignores a key that is added
	 * twice.
	 */
	protected Set<String> useticket = new TreeSet<String>();
	/**
	 * Index of the tab being shown, which doubles as the ticket type listed. It stays -1 until the
	 * tab bar's first layout.
	 */
	private int currentTicketView = -1;
	/**
	 * Limit on selected keys that start with '1'. At the default of 0, every tap on an unselected
	 * type-1 ticket is refused with a toast.
	 */
	protected int maxCanUseTicket = 0;
	/**
	 * When false, onTicket does nothing, so the ticket panel cannot be opened.
	 */
	protected boolean billable = true;
	protected boolean order = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The extra is false when the starting intent does not carry it.
		order = getIntent().getBooleanExtra("order", false);
	}
	
	/**
	 * Must run after the subclass sets a layout that holds all these ids, because every other
	 * method uses the fields bound here.
	 */
	protected void baseinit()
	{
		paywk = (ImageView) findViewById(R.id.paywk);
		paywx = (ImageView) findViewById(R.id.paywx);
		payzfb = (ImageView) findViewById(R.id.payzfb);
		ticketView = findViewById(R.id.ticket);
		ticketContent = (LinearLayout) findViewById(R.id.ticket_content);
		ticketid = (EditText) findViewById(R.id.ticketid);
		TitleView title = (TitleView)findViewById(R.id.title);
		title.setBack(null, new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onBackPressed();
			}
		});
	}
	/**
	 * paywk is only reset when it is visible, so a hidden button keeps its background.
	 */
	final private void uncheckpaybtn()
	{
		if (paywk.getVisibility() == View.VISIBLE)
			paywk.setBackgroundResource(R.drawable.ticket_unsel);
		paywx.setBackgroundResource(R.drawable.ticket_unsel);
		payzfb.setBackgroundResource(R.drawable.ticket_unsel);
	}
	public void onPayWX(View view)
	{
		uncheckpaybtn();
		paymod = PAY_WX;
		paywx.setBackgroundResource(R.drawable.ticket_sel);
	}
	public void onPayZFB(View view)
	{
		uncheckpaybtn();
		paymod = PAY_ZFB;
		payzfb.setBackgroundResource(R.drawable.ticket_sel);
	}

	/**
	 * A tap while paywk is hidden changes neither paymod nor any background.
	 */
	public void onPayWK(View view)
	{
		if (paywk.getVisibility() == View.VISIBLE)
		{
			paymod = PAY_WK;
			uncheckpaybtn();
			paywk.setBackgroundResource(R.drawable.ticket_sel);
		}
	}

	/**
	 * Type 0 tickets use the sel/unsel drawables and all other types use csel/cunsel, each picked
	 * by whether the key is in useticket.
	 */
	protected int getTicketImage(final PrePayMovieTicket t)
	{
		if (useticket.contains(getTicketKey(t)))
			return t.type == 0 ? R.drawable.ticket_sel : R.drawable.ticket_csel;
		else
			return t.type == 0 ? R.drawable.ticket_unsel : R.drawable.ticket_cunsel;
	}

	// the key starts with the ticket type digit, which the selection logic checks
	protected String getTicketKey(final PrePayMovieTicket t)
	{
		return t.type+"_" + t.id;
	}

	protected void addTicket(final PrePayMovieTicket t)
	{
		// The row's tag is set to the ticket key, which the click logic reads to find the other
		// type 0 rows.
		final View v = LayoutInflater.from(this).inflate(R.layout.activity_ticket_item, null);
		((TextView) v.findViewById(R.id.name)).setText("[ " + t.name + " ]");
		((TextView) v.findViewById(R.id.expire)).setText("有效期至: " + t.expire);
		v.setTag(getTicketKey(t));
		v.findViewById(R.id.img).setBackgroundResource(getTicketImage(t));
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		v.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				String key = getTicketKey(t);
				// A second tap on a selected ticket deselects it, and no limit applies to that.
				if (useticket.contains(key))
				{
					useticket.remove(key);
				}
				else
				{
					// Type 0 is exclusive. For example, choosing "0_7" while "0_3" is selected
					// removes "0_3" and resets that row's image, and rows whose key starts with
					// another digit are left alone.
					if (t.type == 0)
					{
						// Keys are gathered first and removed afterwards, because removing from
						// the TreeSet while iterating over it would throw.
						List<String> toRemove = new ArrayList<String>();
						for (String k : useticket)
							if (k.charAt(0) == '0')
								toRemove.add(k);
						for (String k : toRemove)
							useticket.remove(k);
						for (int i = 0; i < ticketContent.getChildCount(); ++i)
						{
							ViewGroup child = (ViewGroup) ticketContent.getChildAt(i);
							if (child != view)
							{
								if (child.getTag().toString().charAt(0) == '0')
									child.findViewById(R.id.img).setBackgroundResource(R.drawable.ticket_unsel);
							}
						}
						useticket.add(key);
					}
					else
					{
						// Only keys starting with '1' are counted. With maxCanUseTicket at 2 and
						// two selected, a third tap shows the toast and returns before the image
						// is redrawn.
						int count = 0;
						for (String k : useticket)
							if (k.charAt(0) == '1')
								++count;
						if (count >= maxCanUseTicket)
						{
							Toast.makeText(BaseTicketActivity.this, "最多使用" + maxCanUseTicket + "张兑换券", Toast.LENGTH_SHORT).show();
							return;
						}
						useticket.add(key);
					}
					Log.d(TAG, "add ticket:" + key);
				}
				// Redraws only the tapped row. Other type 0 rows were already reset above.
				v.findViewById(R.id.img).setBackgroundResource(getTicketImage(t));
			}
		});
		ticketContent.addView(v, p);
	}

	public void addTicket(View view)
	{
		// Input that is empty after trimming only shows a toast, and no request is sent.
		String id = ticketid.getText().toString().trim();
		if (id.isEmpty())
			Toast.makeText(this, "请输入兑换码", Toast.LENGTH_SHORT).show();
		else
		{
			Global.cache.queryResp("add_ticket?key=" + Global.key + "&id=" + id, new TypeToken<Response<PrePayMovieTicket>>()
			{
			}.getType(), new Cache.OnRespLoaded<PrePayMovieTicket>()
			{
				@Override
				public int process(PrePayMovieTicket t)
				{
					// The ticket list must already be set here. The new ticket always joins the
					// full list, but a row is only added when its type matches the tab being
					// shown.
					ticket.add(t);
					if (t.type == currentTicketView)
						addTicket(t);
					return 0;
				}
			});
		}
	}

	protected void sbvinit()
	{
		if (!sbvInitDone)
		{
			sbvInitDone = true;
			final ScrollButtonsView sbv = (ScrollButtonsView) findViewById(R.id.sbv);
			sbv.addButton("优惠券", "1", 100, 26);
			sbv.addButton("兑换券", "2", 180, 26);
			// The rows for type 0 are filled at once. The tab highlight and currentTicketView wait
			// for the first layout, and that listener removes itself so it runs once.
			addTickets(0);
			sbv.enableLine(true);
			sbv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					sbv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					sbv.select(0);
					currentTicketView = 0;
				}
			});
			sbv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					int i = sbv.getIndex(view);
					sbv.select(i);
					// The tapped tab's index is used as the ticket type for addTickets.
					currentTicketView = i;
					addTickets(i);
				}
			});
		}
	}

	/**
	 * Clears the panel and rebuilds the rows for one type. A null ticket list leaves the panel
	 * empty.
	 */
	private void addTickets(int type)
	{
		ticketContent.removeAllViews();
		if (ticket != null)
		{
			for (final PrePayMovieTicket t : ticket)
				if (t.type == type)
					addTicket(t);
		}
	}

	public void onTicket(View view)
	{
		if (billable)
		{
			if (ticketView.getVisibility() == View.GONE)
			{
				ticketView.setVisibility(View.VISIBLE);
				sbvinit();
			}
			else
				ticketView.setVisibility(View.GONE);
		}
	}

	private String getTimeoutText()
	{
		// Minutes and seconds. For example, 125 seconds gives "02:05".
		return String.format("%02d:%02d", timeout/60, timeout%60);
	}
	/**
	 * Shows the starting value at once. A value of 0 or less shows the text but starts no
	 * countdown. Each tick posts itself again after one second until timeout reaches 0.
	 */
	protected void setTimeout(int seconds)
	{
		timeout = seconds;
		timeoutTxt = (TextView) findViewById(R.id.timeout);
		timeoutTxt.setText(getTimeoutText());
		if (timeout > 0)
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					--timeout;
					timeoutTxt.setText(getTimeoutText());
					if (timeout > 0)
						handler.postDelayed(this, 1000);
				}
			}, 1000);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Drops any pending countdown tick, so the runnable does not touch views after the
		// activity is destroyed.
		handler.removeCallbacksAndMessages(null);
	}

	protected void setImage(final String imgurl)
	{
		final ImageView bgimg = (ImageView)findViewById(R.id.bgimg);
		// Waits for the first layout so that bgimg's width and height are measured before the
		// scaled size is worked out.
		bgimg.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout() {
				bgimg.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				Global.cache.loadBitmaps(bgimg, imgurl, new Cache.OnImageLoaded()
				{
					@Override
					public Bitmap process(final Bitmap bmp)
					{
						final ImageView img = (ImageView) findViewById(R.id.img);
						// The foreground img gets the loaded bitmap with 4dp rounded corners.
						Bitmap newbmp = ImgUtil.genRoundedCornerBitmap(bmp, Util.dip2px(BaseTicketActivity.this, 4));
						img.setBackgroundColor(Color.TRANSPARENT);
						img.setImageBitmap(newbmp);
						// The bitmap returned goes back to the cache loader. It is the image
						// shrunk to a twentieth and then blurred with radius 10, so a 400x300 view
						// gives 20x15. Each side of bgimg must be at least 20px, because
						// createScaledBitmap rejects a zero size.
						return ImgUtil.genBlurBitmap(Bitmap.createScaledBitmap(bmp, bgimg.getWidth() / 20, bgimg.getHeight()/20, false), 10);
					}
				});
			}
		});
	}

	protected void payok()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("支付完成");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				dialogInterface.dismiss();
			}
		});
		AlertDialog dialog = builder.show();
		// Any dismissal, from the button or otherwise, leads back to MainActivity. CLEAR_TOP with
		// SINGLE_TOP finishes the activities above an existing MainActivity and reuses it.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialogInterface)
			{
				Intent intent = new Intent(BaseTicketActivity.this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				Util.activityInAnim(BaseTicketActivity.this);
			}
		});
	}

	/**
	 * Lets code that holds an instance reach the protected payok.
	 */
	public static void payok(BaseTicketActivity activity)
	{
		activity.payok();
	}
}
