/*
 * Shows one "find" entry by id: it fills the header from a cached find_info response, builds one
 * section per XML item from find_info_list, and lists comments page by page from
 * find_info_comment. All three loads start in onCreate, and each Cache callback fills its own part
 * of the screen. Comments page forward when the scroll view nears its bottom. That paging relies
 * on canpage and currentPage, which loadCommon and its callback share. The like and favourite
 * buttons open the login screen first when Global.key is null, and a successful return from the
 * comment form reloads the comments.
 */
package com.garvevik.wenkor.activity.find;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.garvevik.wenkor.MyApplication;
import com.garvevik.wenkor.R;
import com.garvevik.wenkor.activity.ShareWindow;
import com.garvevik.wenkor.activity.content.DetailActivity;
import com.garvevik.wenkor.activity.login.LoginActivity;
import com.garvevik.wenkor.activity.my.FeedbackActivity;
import com.garvevik.wenkor.common.net.NetHelper;
import com.garvevik.wenkor.data.Cache;
import com.garvevik.wenkor.data.Comment;
import com.garvevik.wenkor.data.FindGoods;
import com.garvevik.wenkor.data.FindInfo;
import com.garvevik.wenkor.data.FindInfoItem;
import com.garvevik.wenkor.data.Global;
import com.garvevik.wenkor.data.Response;
import com.garvevik.wenkor.util.ImgUtil;
import com.garvevik.wenkor.util.Util;
import com.garvevik.wenkor.view.CommentView;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class FindDetailActivity extends Activity {

	/**
	 * Passed as the request tag to MyApplication.load for the like request.
	 */
	private static final String TAG = FindDetailActivity.class.getSimpleName();

	/**
	 * Entry id read from the intent in onCreate; it goes into the find_info, find_info_list,
	 * find_info_comment, find_ok and comment URLs.
	 */
	private String id;

	/**
	 * Parent that addItem appends one inflated section to per XML item, in document order.
	 */
	private LinearLayout container;

	private ScrollView scroll;

	private CommentView commentView;

	private ShareWindow shareWindow;

	/**
	 * Opens this screen for an entry; the id is concatenated into a string, so a null id arrives
	 * as the text "null" rather than as a missing extra.
	 */
	public static void start(Activity ctx, String id) {
		Intent it = new Intent(ctx, FindDetailActivity.class);
		it.putExtra("id", "" + id);
		ctx.startActivity(it);
		Util.activityInAnim(ctx);
	}

	/**
	 * True only while another comment page may be requested; loadCommon clears it before each
	 * request, so scroll events during a load start no second one, and the page callback sets it
	 * again only when the reported page is not 0.
	 */
	private boolean canpage = false;
	
	/**
	 * Page number passed to Cache.loadPage, replaced by the page number the callback reports.
	 */
	private int currentPage = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_detail);
		id = this.getIntent().getStringExtra("id");
		container = (LinearLayout) findViewById(R.id.container);
		scroll = (ScrollView) findViewById(R.id.scroll);
		commentView = ((CommentView) findViewById(R.id.comments));

		// The comment form gets a URL built from id and the value of Global.key at click time.
		findViewById(R.id.comment).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						FeedbackActivity.create(FindDetailActivity.this, "写评论",
								"写些神马...(300字以内)", "commnet_find?id=" + id
										+ "&key=" + Global.key);
					}
				});
		
		findViewById(R.id.fav).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a key, login opens with back=true and a bottom-in animation, and no like
				// request is sent.
				if (Global.key == null) {
					Intent it = new Intent(FindDetailActivity.this,
							LoginActivity.class);
					it.putExtra("back", true);
					FindDetailActivity.this.startActivity(it);
					overridePendingTransition(R.anim.in_bottom, R.anim.out_none);
				} else {
					String url = "find_ok?id=" + id + "&key=" + Global.key;
					MyApplication.instance().load(false, TAG, url, null,
							new NetHelper.Callback<JSONObject>() {

								@Override
								public void success(JSONObject result) {
									try {
										String msg = result.getString("msg");
										int status = result.getInt("status");
										// Status 0 and -1 both mark the entry liked: 0 shows the
										// fixed success text and -1 the server's msg; any other
										// status shows msg for longer and leaves the icon
										// unchanged.
										if (status == 0 || status == -1) {
											if (status == -1) {
												Toast.makeText(FindDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
											}else {
												Toast.makeText(FindDetailActivity.this, "点赞成功", Toast.LENGTH_SHORT).show();
											}
											((ImageView)findViewById(R.id.fav)).setImageResource(R.drawable.find_like_down);
										} else {
											Toast.makeText(FindDetailActivity.this, msg, Toast.LENGTH_LONG).show();
										}
									} catch (JSONException e) {
										// A reply without msg or status, or with a non-numeric
										// status, ends up here.
										Toast.makeText(FindDetailActivity.this, "解析服务器数据失败", Toast.LENGTH_LONG).show();
									}
								}

								@Override
								public void error(int code, String msg) {
									Toast.makeText(FindDetailActivity.this, "解析服务器数据失败", Toast.LENGTH_LONG).show();
								}
							});
				}
			}
		});

		this.findViewById(R.id.back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FindDetailActivity.this.onBackPressed();
			}
		});

		shareWindow = new ShareWindow(findViewById(R.id.mask));
		this.findViewById(R.id.share).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				shareWindow.show("",
						"http://www.shop.example/download.html?from=share");
			}
		});

		// Runs on every scroll step; while paging is allowed it measures how far the bottom of the
		// scroll view's last child lies below the visible area.
		scroll.getViewTreeObserver().addOnScrollChangedListener(
				new ViewTreeObserver.OnScrollChangedListener() {

					@Override
					public void onScrollChanged() {
						if (canpage) {
							View view = scroll.getChildAt(scroll
									.getChildCount() - 1);

							int diff = (view.getBottom() - (scroll.getHeight() + scroll
									.getScrollY()));

							// Within 10 px of the end the next page loads, e.g. child bottom 2000,
							// height 800 and scrollY 1195 give diff 5.
							if (diff <= 10) {
								loadCommon();
							}
						}

					}
				});

		final ImageView img = (ImageView) findViewById(R.id.titleimg);
		FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) img.getLayoutParams();
		// The header image is made half the display width tall before its bitmap loads, e.g. 540
		// px on a display 1080 px wide.
		param.height = MyApplication.getDisplayWidth() / 2;
		img.setLayoutParams(param);

		// The header request carries Global.key as well as the id; a null key is concatenated as
		// the text null.
		Global.cache.loadResp("find_info?id=" + id + "&key=" + Global.key,
				new TypeToken<Response<FindInfo>>() {
				}.getType(), new Cache.OnRespLoaded<FindInfo>() {

					@Override
					public int process(FindInfo info) {
						((TextView) findViewById(R.id.title)).setText(info.title);
						((TextView) findViewById(R.id.desc)).setText(info.desc);
						MyApplication.instance().load(img, info.img);

						ImageView fav = (ImageView) findViewById(R.id.fav);
						// isLike 1 shows the liked icon; any other value shows the plain one.
						if (info.isLike == 1) {
							fav.setBackgroundResource(R.drawable.find_like_down);
							
						}else {
							fav.setBackgroundResource(R.drawable.find_like);
						}
						// The returned number is the cache lifetime in minutes.
						return 30;
					}
				});

		// The item list arrives as XML text and is parsed with DOM plus the xpath field into one
		// FindInfoItem per /items/item element.
		Global.cache.loadText("find_info_list?id=" + id, new Cache.OnTextLoaded() {
			@Override
			public int process(String text) {

				Document doc = null;
				try {
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					DocumentBuilder db = factory.newDocumentBuilder();
					doc = db.parse(new InputSource(new StringReader(text)));

					// xpath is a field initialised at construction, so it already exists when this
					// callback runs.
					NodeList items = (NodeList) xpath.compile("/items/item")
							.evaluate(doc, XPathConstants.NODESET);
					for (int i = 0; i < items.getLength(); ++i) {
						Element el = (Element) items.item(i);
						FindInfoItem item = new FindInfoItem();
						item.id = el.getAttribute("id");
						// Only the first title child is read; without one the title is empty.
						Node titleNode = el.getElementsByTagName("title").item(
								0);
						if (titleNode != null) {
							item.title = titleNode.getTextContent();
						} else {
							item.title = "";
						}

						item.viewitem = new ArrayList<String>();
						item.goods = new ArrayList<FindGoods>();

						NodeList view = (NodeList) xpath.compile("view/item")
								.evaluate(el, XPathConstants.NODESET);
						// Each view entry keeps its kind as a one-letter prefix that addItem tests
						// and strips: type img gives i plus the text, e.g. "ia.jpg", and any other
						// type gives t plus the text.
						for (int j = 0; j < view.getLength(); ++j) {
							Element view_el = (Element) view.item(j);
							if (view_el.getAttribute("type").equals("img")) {
								item.viewitem
										.add("i" + view_el.getTextContent());
							} else {
								item.viewitem
										.add("t" + view_el.getTextContent());
							}
						}

						NodeList goods = (NodeList) xpath.compile("goods/item")
								.evaluate(el, XPathConstants.NODESET);
						for (int j = 0; j < goods.getLength(); ++j) {
							Element good = (Element) goods.item(j);
							FindGoods goodsItem = new FindGoods();
							goodsItem.id = good.getAttribute("id");
							goodsItem.type = good.getAttribute("type");
							goodsItem.img = good.getAttribute("img");
							// XPath string evaluation yields an empty string when the title or
							// desc child is absent.
							goodsItem.title = (String) xpath.compile("title/text()")
									.evaluate(good, XPathConstants.STRING);
							goodsItem.desc = (String) xpath.compile("desc/text()")
									.evaluate(good, XPathConstants.STRING);
							// A missing or non-numeric price attribute leaves the price 0.
							try {
								goodsItem.price = Integer
										.parseInt(good.getAttribute("price"));
							} catch (NumberFormatException e) {
							}
							item.goods.add(goodsItem);
						}

						// Each item is rendered as soon as it is parsed, so an XPath error partway
						// through leaves the earlier sections on screen and skips the rest.
						addItem(item);

					}

				} catch (ParserConfigurationException e1) {
				} catch (SAXException e) {
				} catch (IOException e) {
				} catch (XPathExpressionException e) {
				}

				// 5 is returned whether or not parsing succeeded.
				return 5;
			}
		});

		// The first comment page loads from page 0 alongside the two requests above.
		loadCommon();
	}

	/**
	 * Requests the comment page held in currentPage, and on reply replaces the comments shown with
	 * that page rather than appending to them.
	 */
	private void loadCommon() {
		canpage = false;

		Global.cache.loadPage("find_info_comment?id=" + id, currentPage,
				new TypeToken<Response<List<Comment>>>() {
				}.getType(), new Cache.OnPageLoaded<Comment>() {
					@Override
					public void process(List<Comment> data, int current) {
						commentView.removeAllViews();
						for (Comment item : data) {
							commentView.loadComment(item);
						}
						currentPage = current;
						// A reported page of 0 leaves paging off, so scrolling requests nothing
						// more until loadCommon is called from elsewhere.
						if (current != 0) {
							canpage = true;
						}
					}
				});
	}

	/**
	 * Builds one section: the view entries become images or HTML text in order, then one row per
	 * goods entry follows; the title is set and the section is appended to container.
	 */
	private void addItem(FindInfoItem item) {

		View v = LayoutInflater.from(this).inflate(R.layout.view_find_detail,
				null);
		LinearLayout content = (LinearLayout) v.findViewById(R.id.content);

		for (String str : item.viewitem) {
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			params.bottomMargin = Util.dip2px(this, 7.5f);

			if (str.startsWith("i")) {
				final ImageView img = new ImageView(this);
				content.addView(img, params);
				// The height is set after addView on the same params object, so the image keeps a
				// 90 dp placeholder height until its bitmap arrives.
				params.height = Util.dip2px(this, 90);
				Global.cache.loadBitmaps(img, str.substring(1),
						new Cache.OnImageLoaded() {
							@Override
							public Bitmap process(Bitmap bmp) {
								LinearLayout.LayoutParams param = (android.widget.LinearLayout.LayoutParams) img
										.getLayoutParams();
								// Scales the height so the image spans the display width at the
								// bitmap's ratio, e.g. a 600x400 bitmap on a display 1080 px wide
								// gives 720 px.
								param.height = (MyApplication
										.getDisplayWidth() * bmp.getHeight())
										/ bmp.getWidth();
								img.setLayoutParams(param);
								return bmp;
							}
						});
			} else {
				TextView txt = new TextView(this);
				String text = str.substring(1);
				// A literal backslash-n sequence in the text becomes a line break before the HTML
				// is parsed, so a\nb shows on two lines.
				txt.setText(Html.fromHtml(text.replace("\\n", "<br/>")));
				txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
				content.addView(txt, params);
			}
		}

		for (final FindGoods goods : item.goods) {
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			// goods and goodsView are final so that the click and load callbacks below act on the
			// row they belong to.
			final View goodsView = LayoutInflater.from(this).inflate(
					R.layout.view_find_detail_goods, null);
			goodsView.findViewById(R.id.buy).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the goods detail with its id, type and parsed price.
					DetailActivity.show(FindDetailActivity.this, goods.id,
							goods.type, goods.price);
				}
			});

			goodsView.findViewById(R.id.fav).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Same login gate as the header like button; with a key, fav_content is sent
					// with the goods id and type.
					if (Global.key == null) {
						Intent it = new Intent(FindDetailActivity.this,
								LoginActivity.class);
						it.putExtra("back", true);
						FindDetailActivity.this.startActivity(it);
						overridePendingTransition(R.anim.in_bottom,
								R.anim.out_none);
					} else {
						Global.cache.querySimple("fav_content?id=" + goods.id
								+ "&key=" + Global.key + "&type="+goods.type,
								new Cache.OnRespLoaded<String>() {

									@Override
									public int process(String text) {
										// querySimple hands on only data; a refusal was shown already.
										ImageView fav = (ImageView) goodsView
												.findViewById(R.id.fav);
										fav.setImageResource(R.drawable.content_fav_down);
										return 0;
									}
								});
					}
				}
			});

			((TextView) goodsView.findViewById(R.id.goodstitle)).setText(goods.title);

			((TextView) goodsView.findViewById(R.id.goodsdesc)).setText(goods.desc);

			Global.cache.loadBitmaps((ImageView) goodsView.findViewById(R.id.goodsimg),
					goods.img, new Cache.OnImageLoaded() {
						@Override
						public Bitmap process(Bitmap bmp) {
							// Rounds the goods image corners with a 4 dp radius converted to
							// pixels.
							return ImgUtil.genRoundedCornerBitmap(bmp,
									Util.dip2px(FindDetailActivity.this, 4));
						}
					});

			content.addView(goodsView, params);
		}

		((TextView) v.findViewById(R.id.title)).setText(item.title);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		container.addView(v, params);
	}

	private XPath xpath = XPathFactory.newInstance().newXPath();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Request code 50001 reloads the comments after a successful return, and the load starts
		// again from the current page.
		case FeedbackActivity.REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				loadCommon();
			}
			break;
		}
		// Every result goes on to the base class, handled or not.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Runs the default back handling, then closes the screen and plays the exit animation from
		// Util.
		super.onBackPressed();
		finish();

		Util.activityOutAnim(this);
	}

}
