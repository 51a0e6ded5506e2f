/*
 * A user's profile in one serializable bean. It holds identity fields such as ids, names, email
 * and account type, image links, like and comment counts, coin and score totals, follow counts,
 * friend status and an expiry date. distance and isSelected are primitives, so they default to 0
 * and false rather than null.
 */
package zalroria.ikara.serializable;

import java.util.Date;

public class User implements java.io.Serializable {
	public String gender;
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
	public String password;
	public String jid;
	public String uid;
	public String accountType;
	public Date expiredDate;
	public Long totalIcoin;
	public String message;
	public String friendStatus;
	public Long followedNo;
	public Long followingNo;
	public Long totalScore;
	public float distance;
	public boolean isSelected;
}
