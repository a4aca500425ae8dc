package entity;

import java.io.Serializable;

/**
 * A bank card bound to the user's account.
 */
public class CARD implements Serializable {

	private static final long serialVersionUID = 1L;

	public String id = "";
	// The server's "default" flag: 1 for the default card.
	public int isdefault;
	public long add_time;
	public String bankname = "";
	public String card = "";

}
