package zalroria.ikara.serializable;

public class User {
	public Integer gender;
	public String location;
	public Long totalLike;
	public Long totalComment;

	public String coverImageLink;
	public String profileImageLink;

	public Integer type;
	public String userId;
	public String name;
	public String username;
	public String facebookLink;
	public String facebookId;
	public String email;
}
