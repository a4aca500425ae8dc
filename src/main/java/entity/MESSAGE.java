package entity;

/**
 * A message in the user's message centre.
 */
public class MESSAGE {

	private String id;
	private String uid;
	private String message;
	private long addTime;
	private String readed;
	private String type;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public long getAddTime() {
		return addTime;
	}

	public void setAddTime(long addTime) {
		this.addTime = addTime;
	}

	public void setReaded(String readed) {
		this.readed = readed;
	}

	public void setType(String type) {
		this.type = type;
	}

}
