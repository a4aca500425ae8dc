package entity;

/**
 * One entry of the user's points record.
 */
public class SCROE {

	public int score;
	public String description = "";
	public int type;
	public int channel;
	public long add_time;

}
