/*
 * Stand-in for the game store's backend, which this project can't reach: the service under
 * http://apk.appstore.example:8080/mystore/ (core/HttpClient.SERVICE_URL: self-count and download
 * records, update check, search suggestions, gift codes, user changes, loading tips, and the APK /
 * icon / screenshot files) and the avatar upload on http://main.appstore.example:8080/mystore/
 * (HttpClient.UPLOAD_ICON_URL).
 *
 * Every answer is computed from the request and from stubs/store-data.json (apps, gift activities,
 * one user, loading tips); files are served from stubs/files with HTTP Range support. What the
 * app tells the server (records, gift codes handed out, user changes, uploads) is kept in
 * thread-safe collections that tests can read.
 *
 * The server listens on the loopback address, port 8080. The store's host names reach it only
 * through the hosts file stubs/hosts, given to the JVM as -Djdk.net.hosts.file=.../stubs/hosts.
 * The stubs folder is taken from the system property "stubs.dir", else "stubs" under the working
 * directory (Maven runs tests from the project root).
 */
package com.brabeno.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StoreServer {

	public static final int PORT = 8080;
	/** The store service's base URL, as the app's HttpClient.SERVICE_URL has it. */
	public static final String SERVICE_URL = "http://apk.appstore.example:8080/mystore/";
	/** Base of the URLs handed out for uploaded files. */
	public static final String UPLOAD_BASE_URL = "http://main.appstore.example:8080/mystore/upload/";

	private static final String PREFIX = "/mystore/";
	private static final String JSON_TYPE = "application/json; charset=UTF-8";
	private static final int POOL_SIZE = 6;
	private static final int CHUNK = 16 * 1024;
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

	private static StoreServer running;

	private final File stubsDir;
	private final File filesDir;
	private final File dataFile;
	private final ObjectMapper mapper = new ObjectMapper();
	private final AtomicInteger uploadCount = new AtomicInteger();
	private HttpServer server;
	private ExecutorService pool;

	// Data from store-data.json; guarded by "this".
	private final List<Map<String, Object>> apps = new ArrayList<>();
	private final Map<String, Deque<String>> giftPools = new LinkedHashMap<>();
	private final Map<String, Object> activityIds = new LinkedHashMap<>();
	private final Map<String, String> giftsGiven = new LinkedHashMap<>();
	private final List<Map<String, Object>> tips = new ArrayList<>();
	private String userMobile;
	private String userPassword;
	private String userNick;
	private String userQq;

	// What the app told the server.
	private final List<Map<String, String>> selfCountRecords = new CopyOnWriteArrayList<>();
	private final List<Map<String, String>> downloadRecords = new CopyOnWriteArrayList<>();
	private final List<Map<String, String>> giftRecords = new CopyOnWriteArrayList<>();
	private final List<Map<String, String>> uploadRecords = new CopyOnWriteArrayList<>();
	private final List<File> uploadedFiles = new CopyOnWriteArrayList<>();
	private final List<String> requestLog = new CopyOnWriteArrayList<>();
	private final Map<String, List<Map<String, String>>> forms = new ConcurrentHashMap<>();

	private volatile long chunkDelayMillis;
	private volatile boolean failing;

	private StoreServer(File stubsDir) {
		this.stubsDir = stubsDir.getAbsoluteFile();
		this.filesDir = new File(this.stubsDir, "files");
		this.dataFile = new File(this.stubsDir, "store-data.json");
		loadData();
	}

	// ------------------------------------------------------------------ life cycle

	/**
	 * Starts the server once (loopback, port 8080) and returns it; later calls return the same
	 * running instance. After {@link #stop()} a new call starts a new one.
	 */
	public static synchronized StoreServer start() {
		if (running != null) {
			return running;
		}
		String prop = System.getProperty("stubs.dir");
		File dir = prop != null && !prop.isEmpty() ? new File(prop) : new File("stubs");
		StoreServer s = new StoreServer(dir);
		try {
			s.server = HttpServer.create(
					new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		} catch (IOException e) {
			throw new UncheckedIOException("StoreServer: can't listen on port " + PORT, e);
		}
		s.pool = Executors.newFixedThreadPool(POOL_SIZE, daemonThreads());
		s.server.setExecutor(s.pool);
		s.server.createContext("/", s::handle);
		s.server.start();
		running = s;
		return s;
	}

	/** The running instance, or null when none is running. */
	public static synchronized StoreServer current() {
		return running;
	}

	/** Stops this server and its threads; a later {@link #start()} starts a new one. */
	public void stop() {
		synchronized (StoreServer.class) {
			if (server != null) {
				server.stop(0);
				server = null;
			}
			if (pool != null) {
				pool.shutdownNow();
				pool = null;
			}
			if (running == this) {
				running = null;
			}
		}
	}

	/**
	 * Reloads store-data.json (gift pools, user, tips) and forgets every record and upload list
	 * (uploaded files stay on disk).
	 */
	public void reset() {
		loadData();
		selfCountRecords.clear();
		downloadRecords.clear();
		giftRecords.clear();
		uploadRecords.clear();
		uploadedFiles.clear();
		requestLog.clear();
		forms.clear();
		chunkDelayMillis = 0;
		failing = false;
	}

	private static ThreadFactory daemonThreads() {
		AtomicInteger n = new AtomicInteger();
		return r -> {
			Thread t = new Thread(r, "StoreServer-" + n.incrementAndGet());
			t.setDaemon(true);
			return t;
		};
	}

	private synchronized void loadData() {
		JsonNode root;
		try {
			root = mapper.readTree(dataFile);
		} catch (IOException e) {
			throw new UncheckedIOException("StoreServer: can't read " + dataFile, e);
		}
		apps.clear();
		for (JsonNode a : root.path("apps")) {
			Map<String, Object> app = new LinkedHashMap<>();
			a.fields().forEachRemaining(f -> app.put(f.getKey(), plain(f.getValue())));
			apps.add(app);
		}
		giftPools.clear();
		activityIds.clear();
		giftsGiven.clear();
		for (JsonNode ac : root.path("activities")) {
			String id = ac.path("acid").asText();
			activityIds.put(id, plain(ac.path("acid")));
			Deque<String> codes = new ArrayDeque<>();
			for (JsonNode c : ac.path("codes")) {
				codes.add(c.asText());
			}
			giftPools.put(id, codes);
		}
		JsonNode user = root.path("user");
		userMobile = user.path("mobileNum").asText(null);
		userPassword = user.path("password").asText(null);
		userNick = user.path("nickName").asText(null);
		userQq = user.path("qq").asText(null);
		tips.clear();
		for (JsonNode t : root.path("tips")) {
			Map<String, Object> tip = new LinkedHashMap<>();
			tip.put("id", t.path("id").asInt());
			tip.put("content", t.path("content").asText());
			tips.add(tip);
		}
		tips.sort((x, y) -> Integer.compare((Integer) x.get("id"), (Integer) y.get("id")));
	}

	private Object plain(JsonNode n) {
		if (n == null || n.isNull() || n.isMissingNode()) {
			return null;
		}
		if (n.isIntegralNumber()) {
			return n.canConvertToInt() ? (Object) n.intValue() : (Object) n.longValue();
		}
		if (n.isNumber()) {
			return n.doubleValue();
		}
		if (n.isBoolean()) {
			return n.booleanValue();
		}
		if (n.isTextual()) {
			return n.textValue();
		}
		return mapper.convertValue(n, Object.class);
	}

	// ------------------------------------------------------------------ what tests read

	/** The stubs folder in use. */
	public File stubsDir() {
		return stubsDir;
	}

	/** The folder files are served from (stubs/files). */
	public File filesDir() {
		return filesDir;
	}

	/** Where uploads are stored (stubs/files/upload). */
	public File uploadDir() {
		return new File(filesDir, "upload");
	}

	/** Every qudaostat/insertRecord.do form (imei, imsi, phoneTypeName, qudao), in order. */
	public List<Map<String, String>> selfCountRecords() {
		return Collections.unmodifiableList(selfCountRecords);
	}

	/** Every appV3/setDownloadRecord.do form (imei, imsi, resId, version), in order. */
	public List<Map<String, String>> downloadRecords() {
		return Collections.unmodifiableList(downloadRecords);
	}

	/** Every gift code answered: acid, imei, imsi, code, and repeat ("true" for a code given again). */
	public List<Map<String, String>> giftRecords() {
		return Collections.unmodifiableList(giftRecords);
	}

	/** Gift codes handed out so far, keyed "acid|imei|imsi". */
	public synchronized Map<String, String> giftCodesGiven() {
		return Collections.unmodifiableMap(new LinkedHashMap<>(giftsGiven));
	}

	/** The codes of an activity that nobody has been given yet (empty for an unknown activity). */
	public synchronized List<String> unusedGiftCodes(String acid) {
		Deque<String> codes = giftPools.get(acid);
		return codes == null ? Collections.emptyList() : List.copyOf(codes);
	}

	public synchronized String userMobileNum() {
		return userMobile;
	}

	public synchronized String userNickName() {
		return userNick;
	}

	public synchronized String userQq() {
		return userQq;
	}

	/** The stored form (lowercase hex MD5) of the user's current password. */
	public synchronized String userPasswordMd5() {
		return userPassword;
	}

	/** The uploaded files as stored under stubs/files/upload, in order. */
	public List<File> uploadedFiles() {
		return Collections.unmodifiableList(uploadedFiles);
	}

	/**
	 * One map per upload: name, url, file (path), size, originalName, contentType, plus the text
	 * fields posted with it (e.g. mobileNum).
	 */
	public List<Map<String, String>> uploadRecords() {
		return Collections.unmodifiableList(uploadRecords);
	}

	/** Every request as "METHOD host path" (host without port), in order. */
	public List<String> requestLog() {
		return Collections.unmodifiableList(requestLog);
	}

	/** The forms posted to an endpoint, e.g. formsPostedTo("appV3/searchSuggestions.do"). */
	public List<Map<String, String>> formsPostedTo(String endpoint) {
		return Collections.unmodifiableList(
				forms.computeIfAbsent(endpoint, k -> new CopyOnWriteArrayList<>()));
	}

	/** A pause after each 16 KB chunk of a served file (0 = none), to make downloads slow. */
	public void setChunkDelayMillis(long millis) {
		chunkDelayMillis = Math.max(0, millis);
	}

	/** While true every request is answered 500 (a broken server). */
	public void setFailing(boolean failing) {
		this.failing = failing;
	}

	/** Lowercase hex MD5 of the UTF-8 bytes: the stored form of a password. */
	public static String md5Hex(String text) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : d) {
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ------------------------------------------------------------------ dispatch

	private void handle(HttpExchange ex) {
		try {
			String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
			String rawPath = ex.getRequestURI().getRawPath();
			String host = hostOf(ex);
			requestLog.add(method + " " + host + " " + rawPath);
			if (failing) {
				drain(ex);
				sendText(ex, 500, "store stand-in is set to fail");
				return;
			}
			if (rawPath == null || !rawPath.startsWith(PREFIX)) {
				drain(ex);
				sendText(ex, 404, "not found");
				return;
			}
			String endpoint = rawPath.substring(PREFIX.length());
			if (isEndpoint(endpoint)) {
				if (!method.equals("POST") && !method.equals("GET")) {
					drain(ex);
					sendText(ex, 405, "method not allowed");
					return;
				}
				if (endpoint.equals("userV3/uploadImg.do")) {
					if (host.equals("apk.appstore.example") || host.equals("web.appstore.example")) {
						drain(ex); // the upload lives on main.appstore.example only
						sendText(ex, 404, "not found");
						return;
					}
					upload(ex);
					return;
				}
				Map<String, String> form = readForm(ex);
				forms.computeIfAbsent(endpoint, k -> new CopyOnWriteArrayList<>()).add(form);
				answer(ex, endpoint, form);
				return;
			}
			if (method.equals("GET") || method.equals("HEAD")) {
				drain(ex);
				serveFile(ex, method.equals("HEAD"));
				return;
			}
			drain(ex);
			sendText(ex, 404, "not found");
		} catch (Throwable t) {
			try {
				sendText(ex, 500, "store stand-in error: " + t);
			} catch (Throwable ignored) {
				// headers already sent or the client went away
			}
		} finally {
			ex.close();
		}
	}

	private static boolean isEndpoint(String e) {
		switch (e) {
		case "qudaostat/insertRecord.do":
		case "appV3/setDownloadRecord.do":
		case "appV3/getupdate.do":
		case "appV3/searchSuggestions.do":
		case "activityV3/getActivityItemById.do":
		case "userV3/userChange.do":
		case "userV3/userPasswordChange.do":
		case "userV3/uploadImg.do":
		case "appV3/getHelpText.do":
			return true;
		default:
			return false;
		}
	}

	private void answer(HttpExchange ex, String endpoint, Map<String, String> form) throws IOException {
		switch (endpoint) {
		case "qudaostat/insertRecord.do":
			selfCountRecords.add(form);
			sendJson(ex, 200, Map.of("state", 1));
			break;
		case "appV3/setDownloadRecord.do":
			downloadRecords.add(form);
			sendJson(ex, 200, Map.of("state", 1));
			break;
		case "appV3/getupdate.do":
			getUpdate(ex, form.get("product"));
			break;
		case "appV3/searchSuggestions.do":
			sendJson(ex, 200, suggestions(form.get("search_text")));
			break;
		case "activityV3/getActivityItemById.do":
			sendJson(ex, 200, giftCode(form.get("acid"), form.get("imei"), form.get("imsi")));
			break;
		case "userV3/userChange.do":
			sendJson(ex, 200, userChange(form));
			break;
		case "userV3/userPasswordChange.do":
			sendJson(ex, 200, passwordChange(form));
			break;
		case "appV3/getHelpText.do":
			sendJson(ex, 200, helpText(form.get("maxId")));
			break;
		default:
			sendText(ex, 404, "not found");
		}
	}

	// ------------------------------------------------------------------ endpoints

	private void getUpdate(HttpExchange ex, String product) throws IOException {
		List<Map<String, Object>> updateList = new ArrayList<>();
		List<Map<String, Object>> gameList = new ArrayList<>();
		if (product != null && !product.trim().isEmpty()) {
			JsonNode installed;
			try {
				installed = mapper.readTree(product);
			} catch (IOException e) {
				installed = null;
			}
			if (installed == null || !installed.isArray()) {
				sendJson(ex, 400, message(-1, "product 不是 JSON 数组"));
				return;
			}
			Set<String> updated = new LinkedHashSet<>();
			Set<String> known = new LinkedHashSet<>();
			synchronized (this) {
				for (JsonNode app : installed) {
					String pkg = app.path("resPackagename").asText(null);
					Map<String, Object> store = pkg == null ? null : findApp(pkg);
					if (store == null) {
						continue;
					}
					if (known.add(pkg)) {
						Map<String, Object> g = new LinkedHashMap<>();
						g.put("domainName", pkg);
						gameList.add(g);
					}
					Integer have = versionCode(app.get("resVersionCode"));
					Object storeCode = store.get("resVersionCode");
					if (have != null && storeCode instanceof Number
							&& have < ((Number) storeCode).intValue() && updated.add(pkg)) {
						Map<String, Object> u = new LinkedHashMap<>();
						for (String k : new String[] { "resId", "resName", "resPackagename",
								"resVersionCode", "resLocation", "resIcons" }) {
							u.put(k, store.get(k));
						}
						updateList.add(u);
					}
				}
			}
		}
		Map<String, Object> res = new LinkedHashMap<>();
		res.put("updateList", updateList);
		res.put("gameList", gameList);
		sendJson(ex, 200, res);
	}

	private static Integer versionCode(JsonNode n) {
		if (n == null || n.isNull()) {
			return null;
		}
		if (n.isNumber()) {
			return n.intValue();
		}
		try {
			return Integer.valueOf(n.asText().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private Map<String, Object> findApp(String pkg) {
		for (Map<String, Object> a : apps) {
			if (pkg.equals(a.get("resPackagename"))) {
				return a;
			}
		}
		return null;
	}

	private synchronized Map<String, Object> suggestions(String text) {
		List<String> names = new ArrayList<>();
		String q = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
		if (!q.isEmpty()) {
			for (Map<String, Object> a : apps) {
				Object name = a.get("resName");
				if (name != null && name.toString().toLowerCase(Locale.ROOT).contains(q)) {
					names.add(name.toString());
				}
			}
		}
		Map<String, Object> res = new LinkedHashMap<>();
		res.put("state", names.isEmpty() ? 0 : 1);
		res.put("suggestions", names);
		return res;
	}

	private synchronized Map<String, Object> giftCode(String acid, String imei, String imsi) {
		String id = acid == null ? "" : acid.trim();
		Deque<String> pool = giftPools.get(id);
		if (pool == null) {
			return message(-1, "活动不存在");
		}
		String key = id + "|" + (imei == null ? "" : imei) + "|" + (imsi == null ? "" : imsi);
		String code = giftsGiven.get(key);
		boolean repeat = code != null;
		if (code == null) {
			code = pool.poll();
			if (code == null) {
				return message(-1, "礼包已领完");
			}
			giftsGiven.put(key, code);
		}
		Map<String, String> rec = new LinkedHashMap<>();
		rec.put("acid", id);
		rec.put("imei", imei);
		rec.put("imsi", imsi);
		rec.put("code", code);
		rec.put("repeat", String.valueOf(repeat));
		giftRecords.add(Collections.unmodifiableMap(rec));
		Map<String, Object> item = new LinkedHashMap<>();
		item.put("itemCustNum", code);
		item.put("acId", activityIds.get(id));
		Map<String, Object> res = new LinkedHashMap<>();
		res.put("state", 1);
		res.put("activityItem", item);
		return res;
	}

	private synchronized boolean userMatches(Map<String, String> form) {
		String mobile = form.get("mobileNum");
		String pw = form.get("password");
		return mobile != null && pw != null && mobile.equals(userMobile)
				&& userPassword != null && pw.trim().equalsIgnoreCase(userPassword);
	}

	private synchronized Map<String, Object> userChange(Map<String, String> form) {
		if (!userMatches(form)) {
			return message(-1, "用户名或密码错误");
		}
		if (form.containsKey("nickName")) {
			userNick = form.get("nickName");
		}
		if (form.containsKey("qq")) {
			userQq = form.get("qq");
		}
		return message(1, "修改成功");
	}

	private synchronized Map<String, Object> passwordChange(Map<String, String> form) {
		if (!userMatches(form)) {
			return message(-1, "原密码错误");
		}
		String np = form.get("newPassword");
		if (np == null || np.isEmpty()) {
			return message(-1, "新密码不能为空");
		}
		userPassword = md5Hex(np);
		return message(1, "密码修改成功");
	}

	private synchronized List<Map<String, Object>> helpText(String maxId) {
		int max;
		try {
			max = maxId == null ? 0 : Integer.parseInt(maxId.trim());
		} catch (NumberFormatException e) {
			max = 0;
		}
		List<Map<String, Object>> res = new ArrayList<>();
		for (Map<String, Object> t : tips) {
			if ((Integer) t.get("id") > max) {
				res.add(new LinkedHashMap<>(t));
			}
		}
		return res;
	}

	private void upload(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] body = readBody(ex);
		String boundary = type == null ? null : headerParam(type, "boundary");
		if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")
				|| boundary == null) {
			sendJson(ex, 400, message(-1, "需要 multipart/form-data"));
			return;
		}
		Map<String, String> fields = new LinkedHashMap<>();
		Part file = null;
		for (Part p : parseMultipart(body, boundary)) {
			if (p.fileName != null) {
				if (file == null) {
					file = p;
				}
			} else if (p.name != null) {
				fields.put(p.name, new String(p.data, StandardCharsets.UTF_8));
			}
		}
		forms.computeIfAbsent("userV3/uploadImg.do", k -> new CopyOnWriteArrayList<>())
				.add(Collections.unmodifiableMap(new LinkedHashMap<>(fields)));
		if (file == null) {
			sendJson(ex, 200, message(-1, "没有上传文件"));
			return;
		}
		File dir = uploadDir();
		Files.createDirectories(dir.toPath());
		String name = "u" + uploadCount.incrementAndGet() + "_" + Long.toHexString(System.nanoTime())
				+ extension(file.fileName, file.contentType);
		File out = new File(dir, name);
		Files.write(out.toPath(), file.data);
		String url = UPLOAD_BASE_URL + name;
		Map<String, String> rec = new LinkedHashMap<>();
		rec.put("name", name);
		rec.put("url", url);
		rec.put("file", out.getPath());
		rec.put("size", String.valueOf(file.data.length));
		rec.put("originalName", file.fileName);
		rec.put("contentType", file.contentType);
		rec.put("field", file.name);
		rec.putAll(fields);
		uploadedFiles.add(out);
		uploadRecords.add(Collections.unmodifiableMap(rec));
		Map<String, Object> res = new LinkedHashMap<>();
		res.put("state", 1);
		res.put("url", url);
		sendJson(ex, 200, res);
	}

	private static String extension(String fileName, String contentType) {
		if (fileName != null) {
			int dot = fileName.lastIndexOf('.');
			if (dot >= 0) {
				String ext = fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
				if (ext.matches("[a-z0-9]{1,8}")) {
					return "." + ext;
				}
			}
		}
		if (contentType != null) {
			String ct = contentType.toLowerCase(Locale.ROOT);
			if (ct.contains("png")) {
				return ".png";
			}
			if (ct.contains("jpeg") || ct.contains("jpg")) {
				return ".jpg";
			}
		}
		return ".bin";
	}

	// ------------------------------------------------------------------ files

	private void serveFile(HttpExchange ex, boolean head) throws IOException {
		String path = ex.getRequestURI().getPath(); // decoded
		String rel = path.substring(PREFIX.length());
		if (rel.isEmpty() || rel.contains("\\") || rel.indexOf('\0') >= 0) {
			sendText(ex, 404, "not found");
			return;
		}
		for (String seg : rel.split("/")) {
			if (seg.equals("..")) {
				sendText(ex, 404, "not found");
				return;
			}
		}
		File base = filesDir.getCanonicalFile();
		File f = new File(base, rel).getCanonicalFile();
		if (!f.toPath().startsWith(base.toPath()) || !f.isFile()) {
			sendText(ex, 404, "not found");
			return;
		}
		long total = f.length();
		long start = 0;
		long end = total - 1;
		int code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		Headers h = ex.getResponseHeaders();
		if (range != null) {
			Matcher m = RANGE.matcher(range.trim());
			if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
				long s = -1;
				long e = -1;
				boolean satisfiable = true;
				try {
					if (m.group(1).isEmpty()) { // bytes=-K: the last K bytes
						long k = Long.parseLong(m.group(2));
						satisfiable = k > 0 && total > 0;
						s = Math.max(0, total - k);
						e = total - 1;
					} else { // bytes=N- or bytes=N-M
						s = Long.parseLong(m.group(1));
						satisfiable = s < total;
						e = m.group(2).isEmpty() ? total - 1 : Long.parseLong(m.group(2));
					}
				} catch (NumberFormatException ignored) {
					s = -1; // unreadable numbers: ignore the header
				}
				if (s >= 0 && !satisfiable) {
					h.set("Content-Range", "bytes */" + total);
					sendText(ex, 416, "range not satisfiable");
					return;
				}
				if (s >= 0 && e >= s) { // bytes=N-M with M < N is invalid: ignored
					start = s;
					end = Math.min(e, total - 1);
					code = 206;
					h.set("Content-Range", "bytes " + start + "-" + end + "/" + total);
				}
			}
		}
		long length = end - start + 1;
		h.set("Content-Type", contentType(f.getName()));
		h.set("Accept-Ranges", "bytes");
		if (head) {
			h.set("Content-Length", String.valueOf(length));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, length == 0 ? -1 : length);
		if (length == 0) {
			return;
		}
		try (RandomAccessFile raf = new RandomAccessFile(f, "r");
				OutputStream out = ex.getResponseBody()) {
			raf.seek(start);
			byte[] buf = new byte[CHUNK];
			long left = length;
			while (left > 0) {
				int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
				if (n < 0) {
					break;
				}
				out.write(buf, 0, n);
				out.flush();
				left -= n;
				long delay = chunkDelayMillis;
				if (delay > 0 && left > 0) {
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return;
					}
				}
			}
		} catch (IOException e) {
			// the client stopped reading (a paused download): nothing more to do
		}
	}

	private static String contentType(String name) {
		String n = name.toLowerCase(Locale.ROOT);
		if (n.endsWith(".apk")) {
			return "application/vnd.android.package-archive";
		}
		if (n.endsWith(".png")) {
			return "image/png";
		}
		if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
			return "image/jpeg";
		}
		if (n.endsWith(".gif")) {
			return "image/gif";
		}
		if (n.endsWith(".html") || n.endsWith(".htm")) {
			return "text/html; charset=UTF-8";
		}
		if (n.endsWith(".json")) {
			return JSON_TYPE;
		}
		if (n.endsWith(".txt")) {
			return "text/plain; charset=UTF-8";
		}
		return "application/octet-stream";
	}

	// ------------------------------------------------------------------ HTTP helpers

	private static String hostOf(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null) {
			return "";
		}
		host = host.trim().toLowerCase(Locale.ROOT);
		if (host.startsWith("[")) {
			int close = host.indexOf(']');
			return close > 0 ? host.substring(0, close + 1) : host;
		}
		int colon = host.indexOf(':');
		return colon >= 0 ? host.substring(0, colon) : host;
	}

	private static byte[] readBody(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			return in.readAllBytes();
		}
	}

	private static void drain(HttpExchange ex) {
		try {
			readBody(ex);
		} catch (IOException ignored) {
			// nothing to read
		}
	}

	/** The query (when not empty) and the body's form fields; body fields win. */
	private static Map<String, String> readForm(HttpExchange ex) throws IOException {
		Map<String, String> form = new LinkedHashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null && !query.isEmpty()) {
			parseUrlEncoded(query, form);
		}
		byte[] body = readBody(ex);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String boundary = type == null ? null : headerParam(type, "boundary");
		if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")
				&& boundary != null) {
			for (Part p : parseMultipart(body, boundary)) {
				if (p.name != null && p.fileName == null) {
					form.put(p.name, new String(p.data, StandardCharsets.UTF_8));
				}
			}
		} else if (body.length > 0) {
			parseUrlEncoded(new String(body, StandardCharsets.UTF_8), form);
		}
		return Collections.unmodifiableMap(form);
	}

	private static void parseUrlEncoded(String s, Map<String, String> into) {
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
					URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private static String headerParam(String header, String param) {
		for (String piece : header.split(";")) {
			String p = piece.trim();
			int eq = p.indexOf('=');
			if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(param)) {
				String v = p.substring(eq + 1).trim();
				if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
					v = v.substring(1, v.length() - 1);
				}
				return v;
			}
		}
		return null;
	}

	private static final class Part {
		String name;
		String fileName;
		String contentType;
		byte[] data;
	}

	private static List<Part> parseMultipart(byte[] body, String boundary) {
		List<Part> parts = new ArrayList<>();
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		if (pos < 0) {
			return parts;
		}
		pos += delim.length;
		while (pos + 1 < body.length) {
			if (body[pos] == '-' && body[pos + 1] == '-') {
				break; // closing delimiter
			}
			int lineEnd = indexOf(body, new byte[] { '\r', '\n' }, pos);
			if (lineEnd < 0) {
				break;
			}
			int hStart = lineEnd + 2;
			int dataStart;
			String headers;
			int hEnd = indexOf(body, headEnd, hStart);
			if (hStart + 1 < body.length && body[hStart] == '\r' && body[hStart + 1] == '\n') {
				headers = ""; // a part without headers
				dataStart = hStart + 2;
			} else if (hEnd < 0) {
				break;
			} else {
				headers = new String(body, hStart, hEnd - hStart, StandardCharsets.UTF_8);
				dataStart = hEnd + 4;
			}
			int dataEnd = indexOf(body, next, dataStart);
			if (dataEnd < 0) {
				break;
			}
			Part p = new Part();
			for (String line : headers.split("\r\n")) {
				int colon = line.indexOf(':');
				if (colon < 0) {
					continue;
				}
				String hn = line.substring(0, colon).trim();
				String hv = line.substring(colon + 1).trim();
				if (hn.equalsIgnoreCase("Content-Disposition")) {
					p.name = headerParam(hv, "name");
					p.fileName = headerParam(hv, "filename");
				} else if (hn.equalsIgnoreCase("Content-Type")) {
					p.contentType = hv;
				}
			}
			p.data = java.util.Arrays.copyOfRange(body, dataStart, dataEnd);
			parts.add(p);
			pos = dataEnd + next.length;
		}
		return parts;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static Map<String, Object> message(int state, String msg) {
		Map<String, Object> res = new LinkedHashMap<>();
		res.put("state", state);
		res.put("message", msg);
		return res;
	}

	private void sendJson(HttpExchange ex, int code, Object value) throws IOException {
		byte[] bytes = mapper.writeValueAsBytes(value);
		ex.getResponseHeaders().set("Content-Type", JSON_TYPE);
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static void sendText(HttpExchange ex, int code, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
		if (head) {
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
