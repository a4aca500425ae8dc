package entity;

import java.util.ArrayList;

/**
 * One of the owner's cars with the rent requests made for it.
 */
public class OwnerRequestNew {

	public String cid = "";
	public String brand = "";
	public String category = "";
	public String license = "";
	public ArrayList<REQUSET> request_list = new ArrayList<REQUSET>();

}
