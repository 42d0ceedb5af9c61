/*
 * Wraps the service's JSON HTTP API for the Android app: login and session checks, registration
 * and e-mail verification, VPN profile and server catalog loading, and payment plans, orders and
 * status. Public calls build a JSONObject and send it through postJson or getJson into
 * requestJson. Most then check isSuccess and read fields with first and message, which accept
 * several spellings of each key. requestJson picks the route: the service's own domain goes
 * through SiteApiTransport, and any other host goes through a direct HttpURLConnection whose
 * address comes from buildBaseUrl. The class keeps no fields, so calls share no state.
 */
package com.dalbetor.mobile;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields and all helpers are static, so any instance behaves the same as any other.
 */
public final class ControlPlaneClient {

	/**
	 * Thrown by requestJson only on the direct connection path, when the status is outside 200 to
	 * 299; the message carries the status and the raw error body, and a null body is shown as
	 * empty.
	 */
	public static final class HttpError extends Exception {
		public HttpError(int code, String body) {
			super("HTTP " + code + ": " + (body == null ? "" : body));
			this.code = code;
		}

		/**
		 * Holds the rejected HTTP status and is readable only from within this package.
		 */
		final int code;
	}

	/**
	 * Thrown by login and ping when the server reports an unverified address, either through the
	 * code email_not_verified or through needVerification true; null login or email becomes empty,
	 * so callers can test isEmpty directly.
	 */
	public static final class EmailVerificationRequiredException extends Exception {
		public final String login;
		public final String email;
		public final boolean mailSent;

		public EmailVerificationRequiredException(String message, String login, String email, boolean mailSent) {
			super(message);
			this.login = login == null ? "" : login.trim();
			this.email = email == null ? "" : email.trim();
			this.mailSent = mailSent;
		}
	}

	/**
	 * Result of register; string fields are trimmed, and null becomes empty, as in the other
	 * result types below.
	 */
	public static final class RegistrationResult {
		public final boolean needVerification;
		public final boolean mailSent;
		public final boolean smtpConfigured;
		public final String login;
		public final String email;

		public RegistrationResult(boolean needVerification, boolean mailSent, boolean smtpConfigured, String login, String email) {
			this.needVerification = needVerification;
			this.mailSent = mailSent;
			this.smtpConfigured = smtpConfigured;
			this.login = login == null ? "" : login.trim();
			this.email = email == null ? "" : email.trim();
		}
	}

	public static final class ResendResult {
		public final boolean mailSent;
		public final boolean smtpConfigured;
		public final boolean alreadyVerified;

		public ResendResult(boolean mailSent, boolean smtpConfigured, boolean alreadyVerified) {
			this.mailSent = mailSent;
			this.smtpConfigured = smtpConfigured;
			this.alreadyVerified = alreadyVerified;
		}
	}

	/**
	 * Result of verifyEmail, taken from the reply rather than from the request values.
	 */
	public static final class VerificationResult {
		public final String login;
		public final String email;
		public final boolean emailVerified;

		public VerificationResult(String login, String email, boolean emailVerified) {
			this.login = login == null ? "" : login.trim();
			this.email = email == null ? "" : email.trim();
			this.emailVerified = emailVerified;
		}
	}

	/**
	 * Filled by parseClientVersions from the clientVersions object of a login or ping reply.
	 */
	public static final class ClientVersionsInfo {
		public final String windowsVersion;
		public final String androidVersion;
		public final String windowsUrl;
		public final String androidUrl;

		public ClientVersionsInfo(String windowsVersion, String androidVersion, String windowsUrl, String androidUrl) {
			this.windowsVersion = windowsVersion == null ? "" : windowsVersion.trim();
			this.androidVersion = androidVersion == null ? "" : androidVersion.trim();
			this.windowsUrl = windowsUrl == null ? "" : windowsUrl.trim();
			this.androidUrl = androidUrl == null ? "" : androidUrl.trim();
		}
	}

	/**
	 * Built by buildSessionFromRoot; clientVersions stays null when the reply has no
	 * clientVersions object, unlike the string fields, which are never null.
	 */
	public static final class AuthSession {
		public final String login;
		public final String email;
		public final String key;
		public final String expires;
		public final String role;
		public final String hwid;
		public final boolean emailVerified;
		public final boolean subscriptionActive;
		public final ClientVersionsInfo clientVersions;

		public AuthSession(
			String login,
			String email,
			String key,
			String expires,
			String role,
			String hwid,
			boolean emailVerified,
			boolean subscriptionActive
		) {
			// Passes null clientVersions, so code reading that field must handle null.
			this(login, email, key, expires, role, hwid, emailVerified, subscriptionActive, null);
		}

		public AuthSession(
			String login,
			String email,
			String key,
			String expires,
			String role,
			String hwid,
			boolean emailVerified,
			boolean subscriptionActive,
			ClientVersionsInfo clientVersions
		) {
			this.login = login == null ? "" : login.trim();
			this.email = email == null ? "" : email.trim();
			this.key = key == null ? "" : key.trim();
			this.expires = expires == null ? "" : expires.trim();
			this.role = role == null ? "" : role.trim();
			this.hwid = hwid == null ? "" : hwid.trim();
			this.emailVerified = emailVerified;
			this.subscriptionActive = subscriptionActive;
			this.clientVersions = clientVersions;
		}
	}

	public static final class PaymentPlan {
		public final String id;
		public final String label;
		public final int days;
		public final int priceRub;
		public final String role;
		public final int deviceLimit;

		public PaymentPlan(String id, String label, int days, int priceRub, String role, int deviceLimit) {
			this.id = id == null ? "" : id.trim();
			this.label = label == null ? "" : label.trim();
			this.days = days;
			this.priceRub = priceRub;
			this.role = role == null ? "" : role.trim();
			this.deviceLimit = deviceLimit;
		}

		/**
		 * Appends the ruble sign to the whole-number price, e.g. 499 becomes "499 ₽", with no
		 * grouping or decimals.
		 */
		public String priceLabel() {
			return priceRub + " ₽";
		}
	}

	public static final class PaymentConfig {
		public final String provider;
		public final boolean widgetConfigured;
		public final boolean mockInDevelopment;

		public PaymentConfig(String provider, boolean widgetConfigured, boolean mockInDevelopment) {
			this.provider = provider == null ? "" : provider.trim();
			this.widgetConfigured = widgetConfigured;
			this.mockInDevelopment = mockInDevelopment;
		}
	}

	public static final class PaymentCreateResult {
		public final String provider;
		public final String orderId;
		public final String paymentUrl;
		public final String statusUrl;
		/**
		 * Stored as received from optJSONObject, so it is null when the reply has no object under
		 * widgetPayload.
		 */
		public final JSONObject widgetPayload;

		public PaymentCreateResult(String provider, String orderId, String paymentUrl, String statusUrl, JSONObject widgetPayload) {
			this.provider = provider == null ? "" : provider.trim();
			this.orderId = orderId == null ? "" : orderId.trim();
			this.paymentUrl = paymentUrl == null ? "" : paymentUrl.trim();
			this.statusUrl = statusUrl == null ? "" : statusUrl.trim();
			this.widgetPayload = widgetPayload;
		}
	}

	/**
	 * Shared by getPaymentStatus and completeMockPayment.
	 */
	public static final class PaymentStatusResult {
		public final boolean paid;
		public final String status;
		public final String message;
		public final String login;
		public final String key;
		public final String expires;
		public final String role;
		public final int deviceLimit;
		public final boolean extended;

		public PaymentStatusResult(
			boolean paid,
			String status,
			String message,
			String login,
			String key,
			String expires,
			String role,
			int deviceLimit,
			boolean extended
		) {
			this.paid = paid;
			this.status = status == null ? "" : status.trim();
			this.message = message == null ? "" : message.trim();
			this.login = login == null ? "" : login.trim();
			this.key = key == null ? "" : key.trim();
			this.expires = expires == null ? "" : expires.trim();
			this.role = role == null ? "" : role.trim();
			this.deviceLimit = deviceLimit;
			this.extended = extended;
		}
	}

	public static final class ProfilePayload {
		public final String profileText;

		public ProfilePayload(String profileText) {
			this.profileText = profileText == null ? "" : profileText.trim();
		}
	}

	/**
	 * A failed reply has two outcomes: the unverified-email case throws
	 * EmailVerificationRequiredException carrying the login, address and mailSent flag that the
	 * server echoes, and any other failure throws IllegalStateException with the server message or
	 * a fallback. On success, the session login falls back to authUsername when the reply names
	 * none.
	 */
	public AuthSession login(String host, int port, String authUsername, String key) throws EmailVerificationRequiredException, HttpError, SiteApiTransport.HttpStatusException, IOException, NoSuchAlgorithmException, JSONException {
		JSONObject request = new JSONObject();
		request.put("username", authUsername);
		request.put("password", key);
		JSONObject json = postJson(host, port, "/api/web/login", request);
		if (!isSuccess(json)) {
			if ("email_not_verified".equalsIgnoreCase(first(json, "code", "Code"))
				|| json.optBoolean("needVerification", false)) {
				throw new EmailVerificationRequiredException(
					message(json, "Подтвердите e-mail кодом из письма."),
					first(json, "username", "login", "Username", "Login"),
					first(json, "email", "Email"),
					json.optBoolean("mailSent", false)
				);
			}
			throw new IllegalStateException(message(json, "Login failed."));
		}
		return buildSessionFromRoot(json, authUsername);
	}

	/**
	 * Sends the same request as login, but to the ping endpoint. Its unverified-email exception
	 * uses the caller's authUsername, an empty e-mail and mailSent false instead of reading them
	 * from the reply.
	 */
	public AuthSession ping(String host, int port, String authUsername, String key) throws EmailVerificationRequiredException, HttpError, SiteApiTransport.HttpStatusException, IOException, NoSuchAlgorithmException, JSONException {
		JSONObject request = new JSONObject();
		request.put("username", authUsername);
		request.put("password", key);
		JSONObject json = postJson(host, port, "/api/web/ping", request);
		if (!isSuccess(json)) {
			if ("email_not_verified".equalsIgnoreCase(first(json, "code", "Code"))
				|| json.optBoolean("needVerification", false)) {
				throw new EmailVerificationRequiredException(
					message(json, "E-mail не подтверждён."),
					authUsername,
					"",
					false
				);
			}
			throw new IllegalStateException(message(json, "Session check failed."));
		}
		return buildSessionFromRoot(json, authUsername);
	}

	public RegistrationResult register(String host, int port, String nickname, String email, String key) throws HttpError, SiteApiTransport.HttpStatusException, IOException, NoSuchAlgorithmException, JSONException {
		JSONObject request = new JSONObject();
		request.put("username", nickname);
		request.put("email", email);
		request.put("password", key);
		JSONObject json = postJson(host, port, "/api/web/register", request);
		if (!isSuccess(json)) {
			throw new IllegalStateException(message(json, "Registration failed."));
		}
		// needVerification defaults to true when the key is missing, so a bare success reply still
		// reports that verification is needed.
		return new RegistrationResult(
			json.optBoolean("needVerification", true),
			json.optBoolean("mailSent", false),
			json.optBoolean("smtpConfigured", false),
			first(json, "login", "username", "Username", "Login"),
			first(json, "email", "Email")
		);
	}

	public VerificationResult verifyEmail(String host, int port, String authUsername, String email, String code) throws HttpError, SiteApiTransport.HttpStatusException, IOException, NoSuchAlgorithmException, JSONException {
		JSONObject request = new JSONObject();
		request.put("username", authUsername);
		request.put("email", email);
		request.put("code", code);
		JSONObject json = postJson(host, port, "/api/web/verify-email", request);
		if (!isSuccess(json)) {
			throw new IllegalStateException(message(json, "Код подтверждения не принят."));
		}
		// emailVerified defaults to true when absent, so a success reply without the flag counts
		// as verified.
		return new VerificationResult(
			first(json, "login", "username", "Login", "Username"),
			first(json, "email", "Email"),
			json.optBoolean("emailVerified", true)
		);
	}

	public ResendResult resendVerification(String host, int port, String authUsername, String email) throws HttpError, SiteApiTransport.HttpStatusException, IOException, NoSuchAlgorithmException, JSONException {
		JSONObject request = new JSONObject();
		request.put("username", authUsername);
		request.put("email", email);
		JSONObject json = postJson(host, port, "/api/web/resend-verification", request);
		if (!isSuccess(json)) {
			throw new IllegalStateException(message(json, "Не удалось отправить код повторно."));
		}
		// All three flags default to false when the reply omits them.
		return new ResendResult(
			json.optBoolean("mailSent", false),
			json.optBoolean("smtpConfigured", false),
			json.optBoolean("alreadyVerified", false)
		);
	}

	/**
	 * Returns only the profile text; no device details are sent.
	 */
	public String loadProfile(String host, int port, String serverId, String authUsername, String key) throws HttpError, SiteApiTransport.HttpStatusException, IOException, NoSuchAlgorithmException, JSONException {
		return loadProfilePayload(host, port, serverId, authUsername, key).profileText;
	}

	public ProfilePayload loadProfilePayload(
		String host,
		int port,
		String serverId,
		String authUsername,
		String key
	) throws HttpError, SiteApiTransport.HttpStatusException, IOException, NoSuchAlgorithmException, JSONException {
		// Uses an empty device id and label, with platform android.
		return loadProfilePayload(host, port, serverId, authUsername, key, "", "", "android");
	}

	public ProfilePayload loadProfilePayload(
		String host,
		int port,
		String serverId,
		String authUsername,
		String key,
		String deviceId,
		String deviceLabel,
		String platform
	) throws HttpError, SiteApiTransport.HttpStatusException, IOException, NoSuchAlgorithmException, JSONException {
		// Each identifying value is sent under both a camel-case and a Pascal-case key, so the
		// server can read either spelling.
		JSONObject request = new JSONObject();
		request.put("username", authUsername);
		request.put("password", key);
		request.put("serverId", serverId);
		request.put("ServerId", serverId);
		request.put("deviceId", deviceId);
		request.put("DeviceId", deviceId);
		request.put("deviceLabel", deviceLabel);
		request.put("DeviceLabel", deviceLabel);
		request.put("platform", platform);
		request.put("Platform", platform);
		JSONObject json = postJson(host, port, "/api/mobile/profile", request);
		if (!isSuccess(json)) {
			throw new IllegalStateException(message(json, "Profile request failed."));
		}
		// first takes the first non-blank value in this order, so profileText wins over the other
		// keys; a reply that carries only accessKey still yields a profile.
		String profileText = first(json,
			"profileText",
			"ProfileText",
			"profile",
			"config",
			"text",
			"uri",
			"trojan",
			"AccessKey",
			"accessKey"
		);
		// An empty profile counts as failure even when the reply reported success.
		if (profileText.isEmpty()) {
			throw new IllegalStateException("Сайт вернул пустой VPN-профиль.");
		}
		return new ProfilePayload(profileText);
	}

	public PaymentCreateResult createPayment(
		String host,
		int port,
		String planId,
		String email,
		boolean offerAccepted,
		boolean recurrentAccepted,
		String paymentMode
	) throws HttpError, SiteApiTransport.HttpStatusException, IOException, NoSuchAlgorithmException, JSONException {
		JSONObject request = new JSONObject();
		request.put("planId", planId);
		request.put("email", email);
		request.put("offerAccepted", offerAccepted);
		request.put("recurrentAccepted", recurrentAccepted);
		// A null or blank mode falls back to recurrent; any other value is sent trimmed, e.g. "
		// single " becomes "single".
		request.put("paymentMode", paymentMode == null || paymentMode.trim().isEmpty() ? "recurrent" : paymentMode.trim());
		JSONObject json = postJson(host, port, "/api/payment/create", request);
		if (!isSuccess(json)) {
			throw new IllegalStateException(message(json, "Не удалось создать заказ."));
		}
		// Missing string keys become empty strings, while a missing widgetPayload stays null.
		return new PaymentCreateResult(
			json.optString("provider", ""),
			json.optString("orderId", ""),
			json.optString("paymentUrl", ""),
			json.optString("statusUrl", ""),
			json.optJSONObject("widgetPayload")
		);
	}

	public PaymentConfig getPaymentConfig(String host, int port) throws HttpError, SiteApiTransport.HttpStatusException, IOException, NoSuchAlgorithmException {
		JSONObject json = getJson(host, port, "/api/payment/config");
		if (!isSuccess(json)) {
			throw new IllegalStateException(message(json, "Не удалось получить настройки оплаты."));
		}
		// widgetConfigured defaults to true and mockInDevelopment to false when absent; the
		// provider has a fixed default name.
		return new PaymentConfig(
			json.optString("provider", "cloudpayments"),
			json.optBoolean("widgetConfigured", true),
			json.optBoolean("mockInDevelopment", false)
		);
	}

	public List<PaymentPlan> getPaymentPlans(String host, int port) throws HttpError, SiteApiTransport.HttpStatusException, IOException, NoSuchAlgorithmException {
		JSONObject json = getJson(host, port, "/api/payment/plans");
		if (!isSuccess(json)) {
			throw new IllegalStateException(message(json, "Не удалось загрузить тарифы."));
		}
		// A missing or non-array plans key gives an empty list rather than an error.
		JSONArray array = json.optJSONArray("plans");
		List<PaymentPlan> plans = new ArrayList<>();
		if (array == null) {
			return plans;
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			// Entries that are not objects are skipped, so the list can be shorter than the array.
			if (item == null) {
				continue;
			}
			// Defaults per field: days and price 0, role user, deviceLimit 3.
			plans.add(
				new PaymentPlan(
					item.optString("id", ""),
					item.optString("label", ""),
					item.optInt("days", 0),
					item.optInt("priceRub", 0),
					item.optString("role", "user"),
					item.optInt("deviceLimit", 3)
				)
			);
		}
		return plans;
	}

	public PaymentStatusResult getPaymentStatus(String host, int port, String orderId) throws HttpError, SiteApiTransport.HttpStatusException, IOException, NoSuchAlgorithmException {
		// orderId is URL-encoded into the query string; null becomes an empty parameter.
		JSONObject json = getJson(host, port, "/api/payment/status?orderId=" + Uri.encode(orderId == null ? "" : orderId));
		if (!isSuccess(json)) {
			throw new IllegalStateException(message(json, "Не удалось проверить оплату."));
		}
		return new PaymentStatusResult(
			json.optBoolean("paid", false),
			json.optString("status", ""),
			json.optString("message", ""),
			first(json, "login", "Login"),
			first(json, "key", "Key"),
			first(json, "expires", "Expires"),
			first(json, "role", "Role"),
			json.optInt("deviceLimit", 3),
			json.optBoolean("extended", false)
		);
	}

	/**
	 * Unlike getPaymentStatus, the reply is not passed through isSuccess. The status is derived
	 * from paid alone, giving "paid" or "failed", and the message falls back to empty.
	 */
	public PaymentStatusResult completeMockPayment(String host, int port, String orderId) throws HttpError, SiteApiTransport.HttpStatusException, IOException, NoSuchAlgorithmException {
		JSONObject json = getJson(host, port, "/api/payment/mock?orderId=" + Uri.encode(orderId == null ? "" : orderId));
		return new PaymentStatusResult(
			json.optBoolean("paid", false),
			json.optBoolean("paid", false) ? "paid" : "failed",
			message(json, ""),
			first(json, "login", "Login"),
			first(json, "key", "Key"),
			first(json, "expires", "Expires"),
			first(json, "role", "Role"),
			json.optInt("deviceLimit", 3),
			json.optBoolean("extended", false)
		);
	}

	/**
	 * The login comes from the reply when non-blank, otherwise from fallbackLogin. emailVerified
	 * reads the camel-case key, then the Pascal-case key, and defaults to true. subscriptionActive
	 * is forced true for an admin role in any letter case, e.g. role "Admin" with
	 * subscriptionActive false still gives true.
	 */
	private static AuthSession buildSessionFromRoot(JSONObject json, String fallbackLogin) {
		String role = first(json, "role", "Role");
		String login = first(json, "login", "Login", "username", "Username");
		return new AuthSession(
			login != null && !login.isEmpty() ? login : (fallbackLogin == null ? "" : fallbackLogin),
			first(json, "email", "Email"),
			first(json, "key", "Key", "accessKey", "AccessKey"),
			first(json, "expires", "Expires"),
			role,
			first(json, "hwid", "Hwid", "HWID"),
			json.optBoolean("emailVerified", json.optBoolean("EmailVerified", true)),
			json.optBoolean("subscriptionActive", json.optBoolean("SubscriptionActive", false))
				|| "admin".equalsIgnoreCase(role),
			parseClientVersions(json.optJSONObject("clientVersions"))
		);
	}

	/**
	 * Fetches the server list with a plain GET and hands the reply to parseServers.
	 */
	public List<VpnServer> loadCatalog(String host, int port, String serverId, String key) throws HttpError, SiteApiTransport.HttpStatusException, IOException, NoSuchAlgorithmException {
		JSONObject json = getJson(host, port, "/api/mobile/catalog");
		if (!isSuccess(json)) {
			throw new IllegalStateException(message(json, "Catalog request failed."));
		}
		return parseServers(json);
	}

	/**
	 * Prefers the Servers key over servers. Only object entries are converted through
	 * VpnServer.fromJson; other entries are dropped.
	 */
	private static List<VpnServer> parseServers(JSONObject json) {
		JSONArray array = json.optJSONArray("Servers");
		if (array == null) {
			array = json.optJSONArray("servers");
		}
		List<VpnServer> servers = new ArrayList<>();
		if (array == null) {
			return servers;
		}
		for (int i = 0; i < array.length(); i++) {
			Object item = array.opt(i);
			if (item instanceof JSONObject) {
				servers.add(VpnServer.fromJson((JSONObject) item));
			}
		}
		return servers;
	}

	private static JSONObject getJson(String host, int port, String path) throws HttpError, SiteApiTransport.HttpStatusException, IOException, NoSuchAlgorithmException {
		return requestJson("GET", host, port, path, null);
	}

	/**
	 * A null body is replaced with an empty object, so every POST sends at least {}.
	 */
	private static JSONObject postJson(String host, int port, String path, JSONObject body) throws HttpError, SiteApiTransport.HttpStatusException, IOException, NoSuchAlgorithmException {
		return requestJson("POST", host, port, path, body == null ? new JSONObject() : body);
	}

	private static JSONObject requestJson(String method, String host, int port, String path, JSONObject body) throws HttpError, SiteApiTransport.HttpStatusException, IOException, NoSuchAlgorithmException {
		// The service's own host is reached through SiteApiTransport instead of a direct connection
		if (shouldUseCamouflagedTransport(host, port)) {
			// On this route, only POST carries a body; any other method sends null.
			String requestBody = body == null ? null : body.toString();
			if (!"POST".equalsIgnoreCase(method)) {
				requestBody = null;
			}
			String cleanBody = SiteApiTransport.request(method, path, requestBody);
			// A null or non-JSON reply from the transport both end in IllegalStateException, since
			// the trim sits inside the try. Exceptions thrown by SiteApiTransport itself propagate
			// unchanged.
			try {
				return new JSONObject(cleanBody.trim());
			} catch (Exception e) {
				throw new IllegalStateException("HTTP API returned non-JSON: " + shortPreview(cleanBody), e);
			}
		}
		String direct = buildBaseUrl(host, port) + path;
		URL url = new URL(direct);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod(method);
		// Allows 9 seconds to connect and 15 seconds to read.
		conn.setConnectTimeout(9000);
		conn.setReadTimeout(15000);
		conn.setInstanceFollowRedirects(true);
		conn.setRequestProperty("Accept", "application/json");
		conn.setRequestProperty("X-ShapeShift-Client", "android");
		// The method string comes only from getJson and postJson, which both pass it in upper
		// case, so the exact match is enough here.
		if ("POST".equals(method)) {
			byte[] data = (body == null ? "{}" : body.toString()).getBytes(StandardCharsets.UTF_8);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream os = conn.getOutputStream()) {
				os.write(data);
			}
		}
		int code = conn.getResponseCode();
		// Non-2xx replies are read from the error stream, so their body can go into HttpError; a
		// null error stream is read as empty by readAll.
		InputStream stream = code >= 200 && code < 300
			? conn.getInputStream()
			: conn.getErrorStream();
		String text = readAll(stream);
		// Disconnects only after the whole body is read, since the stream belongs to this
		// connection.
		conn.disconnect();
		if (code < 200 || code >= 300) {
			throw new HttpError(code, text);
		}
		// A 2xx reply with a blank body is reported separately from a body that fails to parse.
		if (text == null || text.trim().isEmpty()) {
			throw new IllegalStateException("HTTP API returned an empty response.");
		}
		try {
			return new JSONObject(text.trim());
		} catch (Exception e) {
			// The message includes the full URL tried, so a wrong host or scheme shows up in the
			// error.
			throw new IllegalStateException("HTTP API returned non-JSON from " + direct + ": " + shortPreview(text), e);
		}
	}

	/**
	 * Lines are joined without separators because readLine drops line endings; this does not
	 * affect JSON, but multi-line text comes back as one line. A null stream gives an empty
	 * string.
	 */
	private static String readAll(InputStream stream) throws IOException {
		if (stream == null) {
			return "";
		}
		StringBuilder out = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				out.append(line);
			}
		}
		return out.toString();
	}

	/**
	 * Turns line breaks into spaces and caps the text at 220 characters plus an ellipsis, e.g. a
	 * 500-character body becomes 223 characters.
	 */
	private static String shortPreview(String value) {
		if (value == null) {
			return "";
		}
		String normalized = value.replace('\n', ' ').replace('\r', ' ').trim();
		if (normalized.length() > 220) {
			return normalized.substring(0, 220) + "...";
		}
		return normalized;
	}

	private static String buildBaseUrl(String host, int port) {
		String raw = normalizeHost(host);
		if (isShapeShiftHost(raw)) {
			return "https://vpn-service.example";
		}
		if (raw.startsWith("http://") || raw.startsWith("https://")) {
			while (raw.endsWith("/")) {
				raw = raw.substring(0, raw.length() - 1);
			}
			// Only http loopback URLs are rewritten; https loopback URLs pass through unchanged.
			raw = raw.replace("http://localhost", "http://10.0.2.2");
			raw = raw.replace("http://127.0.0.1", "http://10.0.2.2");
			if (isShapeShiftHost(raw)) {
				return "https://vpn-service.example";
			}
			return raw;
		}
		String scheme = shouldAllowLocalHttp(raw, port) ? "http" : "https";
		if ((port == 80 && "http".equals(scheme)) || (port == 443 && "https".equals(scheme))) {
			return scheme + "://" + raw;
		}
		return scheme + "://" + raw + ":" + port;
	}

	private static String normalizeHost(String value) {
		String host = value == null ? "" : value.trim();
		if (host.isEmpty()) {
			return "vpn-service.example";
		}
		if ("localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host)) {
			return "10.0.2.2";
		}
		return host;
	}

	/**
	 * Reduces a host or URL to its lowercase host part by stripping the scheme, then the path,
	 * then the port, and matches the bare service domain or its www form. For example, an
	 * upper-case https URL of the www form with port 443 and a path still matches.
	 */
	private static boolean isShapeShiftHost(String hostOrUrl) {
		String value = hostOrUrl == null ? "" : hostOrUrl.trim().toLowerCase();
		if (value.startsWith("http://")) {
			value = value.substring("http://".length());
		}
		if (value.startsWith("https://")) {
			value = value.substring("https://".length());
		}
		int slash = value.indexOf('/');
		if (slash >= 0) {
			value = value.substring(0, slash);
		}
		int colon = value.indexOf(':');
		if (colon >= 0) {
			value = value.substring(0, colon);
		}
		return value.equals("vpn-service.example")
			|| value.equals("www.vpn-service.example");
	}

	/**
	 * True when the normalized host is the service domain, or when buildBaseUrl resolves to it. A
	 * blank host also takes this route, because normalizeHost defaults it to the service domain.
	 */
	private static boolean shouldUseCamouflagedTransport(String host, int port) {
		String normalizedHost = normalizeHost(host);
		if (isShapeShiftHost(normalizedHost)) {
			return true;
		}
		return isShapeShiftHost(buildBaseUrl(host, port));
	}

	/**
	 * Matches by text prefix, covering loopback, 10.x, 192.168.x and 172.16 through 172.31. These
	 * hosts get plain http in buildBaseUrl.
	 */
	private static boolean shouldAllowLocalHttp(String host, int port) {
		String value = host == null ? "" : host.trim().toLowerCase();
		return value.equals("localhost")
			|| value.equals("127.0.0.1")
			|| value.equals("10.0.2.2")
			|| value.startsWith("192.168.")
			|| value.startsWith("10.")
			|| value.startsWith("172.16.")
			|| value.startsWith("172.17.")
			|| value.startsWith("172.18.")
			|| value.startsWith("172.19.")
			|| value.startsWith("172.20.")
			|| value.startsWith("172.21.")
			|| value.startsWith("172.22.")
			|| value.startsWith("172.23.")
			|| value.startsWith("172.24.")
			|| value.startsWith("172.25.")
			|| value.startsWith("172.26.")
			|| value.startsWith("172.27.")
			|| value.startsWith("172.28.")
			|| value.startsWith("172.29.")
			|| value.startsWith("172.30.")
			|| value.startsWith("172.31.");
	}

	/**
	 * Returns the first key whose value is neither blank nor the literal text null, trimmed. When
	 * no key matches it returns an empty string, never null, which is what lets callers use
	 * isEmpty without a null check.
	 */
	private static String first(JSONObject json, String... names) {
		for (String name : names) {
			String value = json.optString(name, "");
			if (value != null && !value.trim().isEmpty() && !"null".equalsIgnoreCase(value.trim())) {
				return value.trim();
			}
		}
		return "";
	}

	/**
	 * A missing clientVersions object gives null rather than an object with empty fields.
	 */
	private static ClientVersionsInfo parseClientVersions(JSONObject json) {
		if (json == null) {
			return null;
		}
		return new ClientVersionsInfo(
			first(json, "windows", "Windows"),
			first(json, "android", "Android"),
			first(json, "windowsUrl", "WindowsUrl"),
			first(json, "androidUrl", "AndroidUrl")
		);
	}

	/**
	 * Checks success, then Ok, then ok, and the first key present wins; false when none exists.
	 * For example, success false with ok true counts as failure.
	 */
	private static boolean isSuccess(JSONObject json) {
		return json.optBoolean("success", json.optBoolean("Ok", json.optBoolean("ok", false)));
	}

	/**
	 * Uses the same nesting: message, then Error, then error, then the fallback. A present but
	 * empty message key returns empty rather than the fallback.
	 */
	private static String message(JSONObject json, String fallback) {
		return json.optString("message", json.optString("Error", json.optString("error", fallback)));
	}
}
