package cn.dalrinex;

/**
 * A bank a card can be bound to, from the server's bank list.
 */
public class BankInfo {

	private int id;
	private String name;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

}
