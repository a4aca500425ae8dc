package constants;

import tools.ImageLoaderUtil;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;

import entity.CARINFO;
import entity.LOCATION;
import entity.ORDER;
import entity.USER;

/**
 * The application object. It holds the state the screens share: the signed-in user, the current
 * position, the car and order being worked on and the city in use.
 */
public class APP extends Application {

	// Filled in place by APPTools.getUserInfo at login.
	public USER mUser = new USER();
	public LOCATION mLocation = new LOCATION();
	// The car being viewed or edited.
	public CARINFO mCar_current = new CARINFO();
	// The order being worked on.
	public ORDER mOrder_current;
	public boolean isLogin = false;
	// A ride request broadcast is running; kept here so it outlives the screen that started it.
	public boolean isBroadcasting = false;
	// Id of the last ride request broadcast.
	public String mRequestid;
	// The city the GPS fix is in, without a trailing "市".
	public String LocationCity;
	// The city the user picked, and its code, sent as cityid.
	public String PickedCity = "北京";
	/**
	 * Code of the default PickedCity; change the two together.
	 */
	public String PickedCityCode = "010";

	@Override
	public void onCreate() {
		super.onCreate();
		// Run here so both libraries are set up before any activity starts.
		ImageLoaderUtil.init(this);
		JPushInterface.init(this);
	}

}
