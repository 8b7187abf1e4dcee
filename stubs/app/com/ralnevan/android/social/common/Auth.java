// Stand-in for the platform's sign-in service: the authorization screen is not rebuilt, so a
// request token is approved at once with a verifier made from it; an empty token is refused.
package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;

public final class Auth {
	public interface OnAuthorizeTokenComplete {
		void onSuccess(String verifier);
		void onError(Error error);
	}

	public static void authorizeToken(String token, OnAuthorizeTokenComplete listener) {
		if (token == null || token.length() == 0) {
			Error error = new Error();
			error.setCode(401);
			error.setDescription("request token is empty");
			listener.onError(error);
			return;
		}
		listener.onSuccess("verified-" + token);
	}
}
