/*
 * STAND-IN: replaces the GACE sign-in client library (a sign-in service that is not rebuilt here).
 * It posts the credentials to <GRADETI_GACE_URL>/authenticate (see stubs/StandInServer) and reads
 * the answer; only the members this project calls.
 */
package br.com.gradeti.gace.client.entity;

/** Result of a sign-in: its status and, when OK, the user's tenant (ecokey) and key. */
public class AuthcResult {

	public enum AuthcStatus {
		OK, ERROR, BLOCKED, INACTIVE, EXPIRED
	}

	private final AuthcStatus status;
	private final UserProfile userProfile;

	public AuthcResult(AuthcStatus status, String ecokey, String userkey) {
		this.status = status;
		this.userProfile = new UserProfile(new UserId(ecokey, userkey));
	}

	public AuthcStatus getStatus() {
		return status;
	}

	public UserProfile getUserProfile() {
		return userProfile;
	}

	public static class UserProfile {
		private final UserId userId;

		UserProfile(UserId userId) {
			this.userId = userId;
		}

		public UserId getUserId() {
			return userId;
		}
	}

	public static class UserId {
		private final String ecokey;
		private final String userkey;

		UserId(String ecokey, String userkey) {
			this.ecokey = ecokey;
			this.userkey = userkey;
		}

		public String getEcokey() {
			return ecokey;
		}

		public String getUserkey() {
			return userkey;
		}
	}
}
