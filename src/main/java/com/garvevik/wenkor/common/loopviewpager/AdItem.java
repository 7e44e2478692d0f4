/*
 * Plain holder for a banner's title, image address and target url, set by the constructor.
 */
package com.garvevik.wenkor.common.loopviewpager;

/**
 * One banner entry of RollingAdvertisement.
 */
public class AdItem {
	public String title;
	public String image;
	public String url;

	public AdItem(String title, String image, String url) {
		this.title = title;
		this.image = image;
		this.url = url;
	}
}
