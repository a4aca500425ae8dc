// Stand-in for the Sina Weibo share SDK: a message of one item (older Weibo clients).
package com.sina.weibo.sdk.api;

public class WeiboMessage {

	public BaseMediaObject mediaObject;
}
