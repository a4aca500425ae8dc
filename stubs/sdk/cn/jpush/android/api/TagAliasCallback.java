// Stand-in for the JPush SDK: hears whether an alias and tags were set.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {

	/** responseCode 0 is success. */
	void gotResult(int responseCode, String alias, Set<String> tags);
}
