package entity;

/**
 * The user's account balance and withdrawal account.
 */
public class FINANCE {

	public String balance = "";
	public String frozen = "";
	public String account_name = "";
	public String allbalance = "";
	public String bankname = "";
	public String card = "";

}
