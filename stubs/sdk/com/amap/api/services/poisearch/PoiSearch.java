// Stand-in for the AMap search SDK (com.amap.api.services): a place search that answers, on the main looper, a few places near the bound's centre named after the keyword (or the types).
package com.amap.api.services.poisearch;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.LocationManagerProxy;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

/**
 * Answers place searches on the main looper with made-up places, five per keyword or one per type,
 * placed north-east of the bound's centre, where the real SDK queries a server.
 */
public class PoiSearch {

	private static final int PLACES_PER_KEYWORD = 5;

	public interface OnPoiSearchListener {
		/** rCode 0 is success. */
		void onPoiSearched(PoiResult result, int rCode);

		void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
	}

	public static class Query {

		private final String queryString;
		private final String category;
		private final String city;
		private int pageSize = 20;
		private int pageNum;

		/** A keyword, and/or types joined with "|", in a city. */
		public Query(String queryString, String category, String city) {
			this.queryString = queryString;
			this.category = category;
			this.city = city;
		}

		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}

		/** Pages count from 0. */
		public void setPageNum(int pageNum) {
			this.pageNum = pageNum;
		}

		public String getQueryString() {
			return queryString;
		}

		public String getCategory() {
			return category;
		}

		public String getCity() {
			return city;
		}

		public int getPageSize() {
			return pageSize;
		}

		public int getPageNum() {
			return pageNum;
		}
	}

	public static class SearchBound {

		private final LatLonPoint center;
		private final int range;

		/**
		 * distanceSort is ignored here; places come out nearest first anyway.
		 */
		public SearchBound(LatLonPoint center, int rangeMetres, boolean distanceSort) {
			this.center = center;
			this.range = rangeMetres;
		}

		public LatLonPoint getCenter() {
			return center;
		}

		public int getRange() {
			return range;
		}
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Query query;
	private SearchBound bound;
	private OnPoiSearchListener listener;

	public PoiSearch(Context context, Query query) {
		this.query = query;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		this.listener = listener;
	}

	public void setBound(SearchBound bound) {
		this.bound = bound;
	}

	public void searchPOIAsyn() {
		final ArrayList<PoiItem> page = search();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onPoiSearched(new PoiResult(query, page), 0);
				}
			}
		});
	}

	private ArrayList<PoiItem> search() {
		List<String> names = new ArrayList<String>();
		String keyword = query.getQueryString();
		if (keyword != null && keyword.length() > 0) {
			for (int i = 1; i <= PLACES_PER_KEYWORD; i++) {
				names.add(keyword + i);
			}
		} else if (query.getCategory() != null) {
			for (String type : query.getCategory().split("\\|")) {
				if (type.length() > 0) {
					names.add(type);
				}
			}
		}
		LatLonPoint center = bound != null ? bound.getCenter() : new LatLonPoint(
				LocationManagerProxy.lat, LocationManagerProxy.lon);
		int range = bound != null ? bound.getRange() : 1000;
		String address = LocationManagerProxy.district + LocationManagerProxy.street;

		ArrayList<PoiItem> page = new ArrayList<PoiItem>();
		int from = query.getPageNum() * query.getPageSize();
		for (int i = from; i < names.size() && i < from + query.getPageSize(); i++) {
			// spread inside the bound, nearest first: about range * (i+1)/(n+1) metres north-east
			double degrees = range * (i + 1.0) / (names.size() + 1) / 111000 / Math.sqrt(2);
			// With range 1000 and five names, the first place sits about 0.00106 degrees north and
			// east, some 167 m away.
			page.add(new PoiItem(new LatLonPoint(center.getLatitude() + degrees,
					center.getLongitude() + degrees), names.get(i), address));
		}
		return page;
	}
}
