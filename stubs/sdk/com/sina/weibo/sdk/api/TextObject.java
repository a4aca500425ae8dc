// Stand-in for the Sina Weibo share SDK: a shared text.
package com.sina.weibo.sdk.api;

public class TextObject extends BaseMediaObject {

	public String text;
}
