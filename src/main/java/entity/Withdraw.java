package entity;

/**
 * One withdrawal from the user's account.
 */
public class Withdraw {

	private String uId;
	private String withdrawal;
	private String balance;
	private String title;
	private String type;
	private String status;
	private long addTime;

	public void setuId(String uId) {
		this.uId = uId;
	}

	public String getWithdrawal() {
		return withdrawal;
	}

	public void setWithdrawal(String withdrawal) {
		this.withdrawal = withdrawal;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getAddTime() {
		return addTime;
	}

	public void setAddTime(long addTime) {
		this.addTime = addTime;
	}

}
