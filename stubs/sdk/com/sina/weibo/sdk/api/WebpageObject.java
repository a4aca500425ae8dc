// Stand-in for the Sina Weibo share SDK: a shared web page.
package com.sina.weibo.sdk.api;

public class WebpageObject extends BaseMediaObject {

	public String defaultText;
}
