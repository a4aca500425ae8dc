// Stand-in for the Sina Weibo share SDK: a message of several parts (newer Weibo clients).
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {

	public BaseMediaObject mediaObject;
}
