package com.selrilor.application;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.StringUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * SASL X-FACEBOOK-PLATFORM: the username is the Facebook application id and the password the
 * access token. The server's challenge carries method and nonce; the response returns them with
 * the token, the application id, a call id and the version 1.0.
 */
public class SASLXFacebookPlatformMechanism extends SASLMechanism {

	public static final String NAME = "X-FACEBOOK-PLATFORM";

	private String apiKey;
	private String accessToken;

	public SASLXFacebookPlatformMechanism(SASLAuthentication saslAuthentication) {
		super(saslAuthentication);
	}

	@Override
	protected String getName() {
		return NAME;
	}

	@Override
	public void authenticate(String apiKey, String host, String accessToken) throws IOException, XMPPException {
		this.apiKey = apiKey;
		this.accessToken = accessToken;
		this.hostname = host;
		getSASLAuthentication().send(new AuthMechanism(getName(), ""));
	}

	@Override
	public void challengeReceived(String challenge) throws IOException {
		getSASLAuthentication().send(new Response(respond(challenge, System.currentTimeMillis())));
	}

	/** The base64 response to a base64 challenge, with callId as the call id. */
	String respond(String challenge, long callId) throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : new String(StringUtils.decodeBase64(challenge), "UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String response = "method=" + URLEncoder.encode(String.valueOf(params.get("method")), "UTF-8")
				+ "&nonce=" + URLEncoder.encode(String.valueOf(params.get("nonce")), "UTF-8")
				+ "&access_token=" + URLEncoder.encode(accessToken, "UTF-8")
				+ "&api_key=" + URLEncoder.encode(apiKey, "UTF-8")
				+ "&call_id=" + callId + "&v=1.0";
		return StringUtils.encodeBase64(response.getBytes("UTF-8"), false);
	}
}
