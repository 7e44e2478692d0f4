/*
 * Shows a venue's screenings for one movie. onCreate reads the venue, movie and date from the
 * launching intent and fills a cover gallery with the venue's movies. Selecting a cover runs
 * loadMovie, which builds up to three date buttons and then calls load to list the showtimes as
 * rows from load(SiteInfo). Tapping a date button also calls load. The callbacks share the mutable
 * fields movieid, moviename, date, datetxt and imgurl, and a tapped row reads them to build the
 * seat screen's title. lasturl keeps late play_list responses from adding rows for an earlier
 * choice.
 */
package com.garvevik.wenkor.activity.content.movie;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.garvevik.wenkor.R;
import com.garvevik.wenkor.activity.content.DetailActivity;
import com.garvevik.wenkor.activity.login.LoginActivity;
import com.garvevik.wenkor.data.Cache;
import com.garvevik.wenkor.data.ContentDetailItem;
import com.garvevik.wenkor.data.Global;
import com.garvevik.wenkor.data.Response;
import com.garvevik.wenkor.data.SiteInfo;
import com.garvevik.wenkor.util.ImgUtil;
import com.garvevik.wenkor.util.Util;
import com.garvevik.wenkor.view.ScrollButtonsView;
import com.garvevik.wenkor.view.TitleView;

import java.util.Calendar;
import java.util.List;

public class ListActivity extends Activity{

	public static final String TAG = ListActivity.class.getSimpleName();

	private String id,movieid,type,date,moviename,placename,addr,datetxt;
	private String imgurl;
	private TextView txtMovieName;
	private LinearLayout container;
	private ImageView img;

	/**
	 * Each argument is stored as an extra under the key that onCreate reads back; the venue name
	 * goes under "name" and is read into placename.
	 */
	public static void show(Activity a,String date,String type,String movieid,String moviename,String id,String name,String addr)
	{
		Intent i = new Intent(a, ListActivity.class);
		i.putExtra("movieid", movieid);
		i.putExtra("moviename", moviename);
		i.putExtra("id", id);
		i.putExtra("name", name);
		i.putExtra("type", type);
		i.putExtra("date", date);
		i.putExtra("addr", addr);
		a.startActivity(i);
		Util.activityInAnim(a);
	}
	
	/**
	 * After finishing, plays the shared exit animation, matching the entry animation that show
	 * plays.
	 */
	@Override
	public void onBackPressed() {
        super.onBackPressed();
	    finish();
        Util.activityOutAnim(ListActivity.this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_movie_list);
		
		id = getIntent().getStringExtra("id");
		movieid = getIntent().getStringExtra("movieid");
		type = getIntent().getStringExtra("type");
		date = getIntent().getStringExtra("date");
		moviename = getIntent().getStringExtra("moviename");
		placename = getIntent().getStringExtra("name");
		addr = getIntent().getStringExtra("addr");
		
		TitleView v = (TitleView)findViewById(R.id.title);
		v.setTitle(placename);
		v.setBack(null, null);
		container = (LinearLayout)findViewById(R.id.content);
		img = (ImageView)findViewById(R.id.img);
		TextView txtAddr = (TextView)findViewById(R.id.addr);
		txtAddr.setText(addr);
		
		txtMovieName = (TextView)findViewById(R.id.moviename);
		txtMovieName.setText(moviename);
		txtMovieName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// movieid changes with each gallery selection, so this opens the details of the
				// movie whose cover is currently selected.
				DetailActivity.show(ListActivity.this, movieid, type,-1);
			}
		});
		
		sbv = (ScrollButtonsView)findViewById(R.id.sbv);

		final Gallery cover = (Gallery)findViewById(R.id.cover);
		
		// Loads the venue's movies for the date it was started with; everything that depends on
		// the chosen movie starts from the gallery set up here.
		Global.cache.loadResp("place_movies?id="+id+"&date="+date, 
				new TypeToken<Response<List<ContentDetailItem>>>(){}.getType(), 
				new Cache.OnRespLoaded<List<ContentDetailItem>>() {
			@Override
			public int process(final List<ContentDetailItem> list) {
				Log.d(TAG, "place_movies loaded");
				
				// If movieid is not in the list, stpos stays 0 and the first cover is selected;
				// for ids [a, b, c] and movieid b, stpos is 1.
				int stpos = 0;
				for(int i=0;i<list.size();i++)
				{
					if(list.get(i).id.equals(movieid))
					{
						stpos = i;
						break;
					}
				}

				// With fling callbacks off, the selection listener fires only when a fling
				// settles, so covers passed during a fling don't each start a date and showtime
				// load.
				cover.setCallbackDuringFling(false);
				cover.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long rowId) {
						// Wraps the position into the list's range; with four movies, position 5
						// maps to item 1.
						position = position % list.size();
						ContentDetailItem item = list.get(position);
						movieid = item.id;
						moviename = item.title;
						txtMovieName.setText(moviename);
						// Runs after movieid is updated, so the date query and later showtime
						// query use the newly selected movie.
						loadMovie();
						// imgurl is also passed to the seat screen when a showtime is tapped.
						imgurl = list.get(position).img;
						Global.cache.loadBitmaps(img, imgurl, new Cache.OnImageLoaded() {
							
							@Override
							public Bitmap process(Bitmap bmp) {
								// The cover is shrunk to one twentieth of the view's size before
								// blurring, so a 400×300 view yields a 20×15 bitmap.
								bmp = Bitmap.createScaledBitmap(bmp, img.getWidth()/20,img.getHeight()/20, false);
								bmp = ImgUtil.genBlurBitmap(bmp,10);
								return bmp;
							}
						});
					}
					
					@Override
					public void onNothingSelected(AdapterView<?> parent) {}
				});
				cover.setAdapter(new BaseAdapter() {
					
					@Override
					public int getCount() {
						return list.size();
					}

					@Override
					public ContentDetailItem getItem(int pos) {
						// Same wrapping as the selection listener, so any position maps back into
						// the list.
						if(pos>=list.size())
							pos = pos % list.size();
						return list.get(pos);
					}

					@Override
					public long getItemId(int pos) {
						if(pos>=list.size())
							pos = pos % list.size();
						return pos;
					}

					@Override
					public View getView(int pos, View convertView,
							ViewGroup parent) {
						ImageView img;
						// A recycled view keeps its old bitmap until loadBitmaps replaces it,
						// while a new view starts with the placeholder drawable.
						if(convertView!=null){
							img = (ImageView)convertView;
						}else{
							img = new ImageView(ListActivity.this);
							img.setImageDrawable(ListActivity.this.getResources().getDrawable(R.drawable.find_img_noload));
						}
						// Every cover gets the same fixed 106.5 by 142 dp size, converted to
						// pixels for this screen.
						img.setLayoutParams(new Gallery.LayoutParams
								(Util.dip2px(ListActivity.this, 106.5f), Util.dip2px(ListActivity.this, 142)));
						Global.cache.loadBitmaps(img, getItem(pos).img, new Cache.OnImageLoaded() {
							@Override
							public Bitmap process(Bitmap bmp) {
								return bmp;
							}
						});
						img.setScaleType(ImageView.ScaleType.FIT_XY);
						return img;
					}
				});
				// Selecting stpos leads to the selection listener, which starts the first date and
				// showtime load.
				cover.setSelection(stpos);
				return 30;
			}
		});
		
		sbv.setBackgroundColor(Color.WHITE);
		sbv.enableLine(true);
		sbv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A date button switches the date, updates the date title, and reloads showtimes
				// for the current movie.
				int index = sbv.getIndex(v);
				sbv.select(index);
				date = (String)v.getTag();
				// The first two characters of the button text are appended after a comma so
				// toDateTitle gets the same "date,label" form as the server strings.
				datetxt = Util.toDateTitle(date+","+((Button)v).getText().toString().substring(0, 2));
				Log.d(TAG, "select date:"+date+","+datetxt);
				load();
			}
		});
	}
	
	private ScrollButtonsView sbv;
	/**
	 * Fetches the date strings for the selected movie at this venue. Each string has a key before
	 * the first comma, and that key becomes the date value.
	 */
	private void loadMovie()
	{
		Global.cache.loadResp("place_movie_date?placeid="+id+"&movieid="+movieid,
				new TypeToken<Response<List<String>>>(){}.getType(), 
				new Cache.OnRespLoaded<List<String>>() {
					// Kept on the callback object so the layout listener below can read which
					// button to highlight.
					int selected=-1;
				@Override
				public int process(List<String> dates) {
					sbv.clean();
					
					int i = 0;
					for(String s : dates)
					{
						String ss[] = s.split(",");
						String btind = ss[0];
						if(btind.equals(date))
						{
							selected = i;
							datetxt = Util.toDateTitle(s);
						}
						sbv.addButton(Util.toDateLabel(s), btind, 115, 26);
						// Stops after three buttons, so a matching date beyond the third isn't
						// found and the fallback below applies.
						if((++i)>=3)break;
					}
					// With no match, the first button is chosen and date moves to the first
					// entry's key; an empty list leaves date and datetxt empty.
					if(selected==-1)
					{
						selected = 0;
						if(dates.size()>0)
						{
							date = dates.get(0).split(",")[0];
							datetxt = Util.toDateTitle(dates.get(0));
						}
						else
						{
							date = "";
							datetxt = "";
						}
					}
					// Highlighting waits until sbv has been laid out, and the listener removes
					// itself so it runs only once.
					sbv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() {
							sbv.getViewTreeObserver()
							.removeGlobalOnLayoutListener(this);
							sbv.select(selected);
						}
					});
					// Called after date may have been replaced above, so showtimes match the
					// highlighted button.
					load();
					return 10;
				}
			});
	}
	
	/**
	 * Starts empty, so the first call to load always fetches.
	 */
	private String lasturl = "";
	private void load()
	{
		// An unchanged venue, movie and date builds the same url, so re-selecting them neither
		// clears nor refetches the rows.
		final String url = "play_list?placeid="+id+"&movieid="+movieid+"&date="+date;
		if(!url.equals(lasturl))
		{
			// Old rows are cleared before the request, and a response to an earlier selection is
			// dropped, so only the current one adds its rows to the empty list.
			container.removeAllViews();
			lasturl = url;
			Global.cache.loadResp(url, 
					new TypeToken<Response<List<SiteInfo>>>(){}.getType(), 
					new Cache.OnRespLoaded<List<SiteInfo>>() {
				@Override
				public int process(List<SiteInfo> sites) {
					if(!url.equals(lasturl))
						return 10;
					for(SiteInfo s : sites)
					{
						load(s);
					}
					return 10;
				}
			});
		}
	}
	
	/**
	 * Inflates one showtime row, appends it to the container, and makes it open either login or
	 * seat selection when tapped.
	 */
	private void load(final SiteInfo s)
	{
		ViewGroup.LayoutParams lp = 
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 
						LinearLayout.LayoutParams.WRAP_CONTENT);
		View v = LayoutInflater.from(this).inflate(R.layout.view_play_item, null);
		container.addView(v, lp);
		TextView starttime = (TextView)v.findViewById(R.id.starttime);
		starttime.setText(s.starttime);
		TextView typetxt = (TextView)v.findViewById(R.id.type);
		typetxt.setText(s.type);
		TextView endtime = (TextView)v.findViewById(R.id.endtime);
		endtime.setText(s.endtime+"散场");
		TextView pricetag = (TextView)v.findViewById(R.id.pricetag);
		TextView price = (TextView)v.findViewById(R.id.price);
		// An empty price hides the price tag and shows a fixed grey label in place of a price.
		if(s.price.isEmpty())
		{
			pricetag.setVisibility(View.GONE);
			price.setText("停售");
			price.setTextColor(0xffa0a0a0);
		}
		else
		{
			price.setText(s.price);
		}
		TextView site = (TextView)v.findViewById(R.id.site);
		site.setText(s.site);
		TextView oprice = (TextView)v.findViewById(R.id.oprice);
		// Strikes through the original price shown beside the current one.
		oprice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		oprice.setText("¥"+s.oprice);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View pic) {
				// Without a login key, the login screen opens from the bottom with "back" set, and
				// no seat screen is shown.
				if(Global.key==null){
					Intent i = new Intent(ListActivity.this, LoginActivity.class);
					i.putExtra("back", true);
					startActivity(i);
					overridePendingTransition(R.anim.in_bottom, R.anim.out_none);
				}
				else
				{
					// date is stored as yyyyMMdd
			    	Calendar c = Calendar.getInstance();
			    	// Year is dd/10000, month is dd/100%100 minus one because Calendar months
			    	// start at zero, and day is dd%100.
			    	int dd = Integer.parseInt(date);
			    	c.set(dd/10000, dd/100%100-1, dd%100);
			    	String title = datetxt;
			    	// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one
			    	// indexes the seven-character string that begins with Sunday.
			    	title += "  星期"+"日一二三四五六".charAt(c.get(Calendar.DAY_OF_WEEK)-1);
			    	title += "  "+s.starttime;
			    	title += "  "+s.type;
					// Passes the showtime's id, the venue details, the current movie name, the
					// composed title and the selected cover's url.
					SeatActivity.show(ListActivity.this, s.id, 
							placename, addr, moviename, title, imgurl);
				}
			}
		});
	}
}
