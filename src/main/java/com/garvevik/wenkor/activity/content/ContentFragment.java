/*
 * Fragment that loads a menu definition as JSON from "content_menu" through the shared cache. It
 * parses the JSON into the static contentDefines and builds two button bars from it: one for items
 * and one for an item's subitems. Each selection points the content list at the chosen item and
 * subitem. Pull to refresh asks the content list to reload, and its callback stops the spinner.
 */
package com.garvevik.wenkor.activity.content;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garvevik.wenkor.R;
import com.garvevik.wenkor.data.Cache;
import com.garvevik.wenkor.data.ContentDefine;
import com.garvevik.wenkor.data.Global;
import com.garvevik.wenkor.view.ScrollButtonsView;

import java.util.List;

public class ContentFragment extends Fragment
{
	private static final String TAG = "ContentFragment";
	private String baseurl = "content_menu";
	/**
	 * Static, so the parsed menu is shared by every instance and stays null until the first load
	 * finishes.
	 */
	public static List<ContentDefine> contentDefines;
	private ScrollButtonsView buttonbar;
	private ScrollButtonsView buttonbar2;
	private ListView content;
	private SwipeRefreshLayout swipe;
	private LinearLayout view;

	/**
	 * Returns the index of the first entry whose full item string equals name, or -1 if none does.
	 */
	private int findMenuPosByName(String name)
	{
		int i = 0;
		for (ContentDefine d : contentDefines)
		{
			if (d.item.equals(name))
				return i;
			++i;
		}
		return -1;
	}

	private int findSubMenuPosByName(ContentDefine d, String name)
	{
		int i = 0;
		for (String t : d.subitem)
		{
			if (t.equals(name))
				return i;
			++i;
		}
		return -1;
	}

	/**
	 * Needs contentDefines to hold at least one entry, because the initial content is taken from
	 * entry 0.
	 */
	private void loadMenu()
	{
		for (ContentDefine d : contentDefines)
			buttonbar.addButton(d.item.split(":")[0], d.item, 65, 29);
		buttonbar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				final Button b = (Button) view;
				String text = b.getTag().toString();
				final int i = findMenuPosByName(text);
				buttonbar.select(i);
				ContentDefine d = contentDefines.get(i);
				// An item with a null or empty subitem list hides the second bar and is shown with
				// a null subitem.
				if (d.subitem == null || d.subitem.size() == 0)
				{
					buttonbar2.setVisibility(View.GONE);
					content.setContent(d.item, null);
				}
				else
				{
					// The second bar is rebuilt for each item tap, and its first subitem is
					// selected and loaded.
					buttonbar2.clean();
					for (String t : d.subitem)
						buttonbar2.addButton(t.split(":")[0], t, 80, 26);
					buttonbar2.setVisibility(View.VISIBLE);
					buttonbar2.select(0);
					content.setContent(d.item, d.subitem.get(0));
				}
			}
		});
		buttonbar2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The parent item is taken from the first bar's current selection, so subitem
				// names are looked up only within that item.
				ContentDefine d = contentDefines.get(buttonbar.getSelected());
				final Button b = (Button) view;
				String text = b.getTag().toString();
				final int i = findSubMenuPosByName(d, text);
				buttonbar2.select(i);
				content.setContent(d.item, d.subitem.get(i));
			}
		});
		// The highlight of the first button waits for the first layout and runs once. The content
		// for entry 0 is set directly below without waiting.
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				buttonbar.select(0);
			}
		});

		ContentDefine d = contentDefines.get(0);
		if (d.subitem == null || d.subitem.size() == 0)
		{
			content.setContent(d.item, null);
		}
		else
		{
			content.setContent(d.item, d.subitem.get(0));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		view = (LinearLayout) inflater.inflate(R.layout.activity_content, container, false);
		buttonbar = (ScrollButtonsView) view.findViewById(R.id.buttonbar);
		buttonbar2 = (ScrollButtonsView) view.findViewById(R.id.buttonbar2);
		// Only the top bar keeps its line.
		buttonbar2.enableLine(false);
		content = (ListView) view.findViewById(R.id.content);
		swipe = (SwipeRefreshLayout) view.findViewById(R.id.swipe);
		swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{

				// The inner listener is called by the list when its reload ends, and it clears the
				// refresh spinner.
				content.refresh(new SwipeRefreshLayout.OnRefreshListener()
				{
					@Override
					public void onRefresh()
					{
						swipe.setRefreshing(false);
					}
				});
			}
		});
		content.isContentList = true;

		Global.cache.loadText(baseurl, new Cache.OnTextLoaded()
		{
			@Override
			public int process(String json)
			{
				Gson gson = new Gson();
				// Each load replaces the shared list and then rebuilds the menu.
				contentDefines = gson.fromJson(json, new TypeToken<List<ContentDefine>>()
				{
				}.getType());
				loadMenu();
				return 30;
			}
		});
		return view;
	}
}
