/*
 * Stand-in for the school's web service, which cannot be had here. It serves wsUrl (form POSTs,
 * each answered with one line of JSON), adminUrl (HTML pages) and the files it names, all computed
 * from stubs/server/school.json, stubs/server/files and the request. Days in the data count from
 * today. What the app adds, answers or changes is kept in memory while the server runs.
 */
package schoolservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolServer {
	public static final Path DIR = Paths.get("stubs", "server");

	static final String[] MESSAGE = { "id", "groupName", "studentName", "content", "pushType", "refId", "updated",
			"publishDate", "sender", "groupNameArray" };
	static final String[] NOTICE = { "id", "groupName", "studentName", "title", "content", "code", "fileName",
			"attachment", "attachmentPath", "attachmentUrl", "updated", "publishDate", "expiryDate", "needReply", "sender",
			"attachments", "groupNameArray" };
	static final String[] HOMEWORK = { "id", "groupName", "title", "subjectId", "groupId", "fileName", "attachment",
			"attachmentPath", "attachmentUrl", "publishDate", "handinDate", "updated", "subjectName", "subjectCode" };
	static final String[] LEAVE = { "id", "studentName", "content", "startDate", "ampmStartDate", "endDate",
			"ampmEndDate", "remark", "leaveType", "created", "updated", "status" };
	static final String[] PING = { "id", "teacherId", "sender", "title", "content", "fileName", "attachment",
			"attachmentPath", "attachmentUrl", "updated", "publishDate", "pushType", "refId", "needReply", "htmlContent" };
	static final String[] EVENT = { "id", "type", "title", "schoolId", "sDate", "eDate", "created", "updated" };
	static final String[] TEACHER = { "id", "schoolId", "name", "areaCode", "tel", "title", "email" };

	/** The data, open to tests that change what the service holds, such as the current version. */
	public final JSONObject data;
	/** The path of each request, in order. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	/** Each device the app reported, by loginTrack or updateRegistrationId. */
	public final List<Map<String, String>> devices = new CopyOnWriteArrayList<Map<String, String>>();

	private final HttpServer http;
	private final String base;
	private final LocalDate today = LocalDate.now();
	private long clock;

	/** Starts serving on 127.0.0.1; port 0 takes a free one. */
	public SchoolServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		try {
			data = new JSONObject(new String(Files.readAllBytes(DIR.resolve("school.json")), StandardCharsets.UTF_8));
			prepare();
		} catch (JSONException e) {
			throw new IOException("bad school.json", e);
		}
		http.createContext("/", this::handle);
		http.start();
	}

	public String wsUrl() {
		return base + "ws/";
	}

	public String adminUrl() {
		return base + "admin/";
	}

	public void stop() {
		http.stop(0);
	}

	// ---- the data ----

	private String date(int day) {
		return today.plusDays(day).toString();
	}

	/**
	 * Unix seconds of the day's start, plus a second per record so that each stamp differs; the
	 * clock keeps the largest.
	 */
	private long stamp(int day, int seq) {
		long stamp = today.plusDays(day).atStartOfDay(ZoneId.systemDefault()).toEpochSecond() + seq;
		clock = Math.max(clock, stamp);
		return stamp;
	}

	/** A new, strictly larger updated value for what changes now. */
	private long tick() {
		clock = Math.max(System.currentTimeMillis() / 1000, clock + 1);
		return clock;
	}

	private String fileUrl(String name) {
		return name.equals("") ? "" : base + "files/" + name;
	}

	/** Fills the fields that the app reads and that follow from the data's days and files. */
	private void prepare() throws JSONException {
		int seq = 0;
		for (JSONObject s : list("schools")) {
			s.put("updated", stamp(-300, seq++));
			s.put("schoolPic", fileUrl(s.getString("schoolPic")));
		}
		for (String name : new String[] { "messages", "notices", "homework", "leaves", "pings", "events" }) {
			for (JSONObject r : list(name)) {
				r.put("updated", stamp(r.getInt("day"), seq++));
				r.put("publishDate", date(r.getInt("day")));
				r.put("created", date(r.getInt("day")));
			}
		}
		for (JSONObject s : list("pingStatus")) {
			s.put("updated", stamp(s.getInt("day"), seq++));
		}
		for (JSONObject n : list("notices")) {
			n.put("expiryDate", date(n.getInt("expiryDay")));
		}
		for (JSONObject h : list("homework")) {
			h.put("handinDate", date(h.getInt("handinDay")));
		}
		for (JSONObject l : list("leaves")) {
			l.put("startDate", date(l.getInt("startDay")));
			l.put("endDate", date(l.getInt("endDay")));
		}
		for (JSONObject e : list("events")) {
			e.put("sDate", date(e.getInt("day")));
			e.put("eDate", date(e.getInt("endDay")));
		}
	}

	private List<JSONObject> list(String name) throws JSONException {
		JSONArray a = data.getJSONArray(name);
		List<JSONObject> ret = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++) {
			ret.add(a.getJSONObject(i));
		}
		return ret;
	}

	private JSONObject find(String name, String key, String value) throws JSONException {
		for (JSONObject r : list(name)) {
			if (r.getString(key).equals(value)) {
				return r;
			}
		}
		return null;
	}

	private String nextId(String name) throws JSONException {
		int max = 0;
		for (JSONObject r : list(name)) {
			max = Math.max(max, r.getInt("id"));
		}
		return "" + (max + 1);
	}

	private static boolean contains(JSONArray a, String value) throws JSONException {
		for (int i = 0; i < a.length(); i++) {
			if (a.getString(i).equals(value)) {
				return true;
			}
		}
		return false;
	}

	private static JSONObject pick(JSONObject r, String[] keys) throws JSONException {
		JSONObject out = new JSONObject();
		for (String k : keys) {
			out.put(k, r.opt(k) == null ? "" : r.get(k));
		}
		return out;
	}

	private boolean inGroups(JSONObject teacher, JSONArray groups) throws JSONException {
		for (int i = 0; i < groups.length(); i++) {
			if (contains(teacher.getJSONArray("groups"), groups.getString(i))) {
				return true;
			}
		}
		return false;
	}

	private String groupNames(JSONArray groups) throws JSONException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < groups.length(); i++) {
			sb.append(i > 0 ? ", " : "").append(find("groups", "id", groups.getString(i)).getString("name"));
		}
		return sb.toString();
	}

	private String groupNameArray(JSONArray groups) throws JSONException {
		JSONArray a = new JSONArray();
		for (int i = 0; i < groups.length(); i++) {
			a.put(new JSONObject().put("id", groups.getString(i)).put("name", find("groups", "id", groups.getString(i)).getString("name")));
		}
		return a.toString();
	}

	private JSONObject school(JSONObject teacher) throws JSONException {
		return find("schools", "id", teacher.getString("schoolId"));
	}

	private JSONObject teacherProfile(JSONObject t) throws JSONException {
		JSONObject out = pick(t, TEACHER);
		out.put("groupsInCharge", groupNames(t.getJSONArray("groups")));
		out.put("status", "1");
		return out;
	}

	/** The folder under the app's folder where a school's files go. */
	private static String folder(String schoolId) {
		return "school" + schoolId + "/";
	}

	/** The attachment fields of a record with one file, or none when the name is "". */
	private void attach(JSONObject out, String schoolId, String file) throws JSONException {
		out.put("fileName", file);
		out.put("attachment", file);
		out.put("attachmentPath", file.equals("") ? "" : folder(schoolId));
		out.put("attachmentUrl", fileUrl(file));
	}

	/** The record's keys, with the names of its groups. */
	private JSONObject withGroups(JSONObject r, String[] keys) throws JSONException {
		JSONObject out = pick(r, keys);
		out.put("groupName", groupNames(r.getJSONArray("groups")));
		out.put("groupNameArray", groupNameArray(r.getJSONArray("groups")));
		return out;
	}

	private JSONArray messages(JSONObject t, long updated) throws JSONException {
		JSONArray ret = new JSONArray();
		for (JSONObject m : list("messages")) {
			if (m.getLong("updated") > updated && inGroups(t, m.getJSONArray("groups"))) {
				ret.put(withGroups(m, MESSAGE));
			}
		}
		return ret;
	}

	private JSONArray notices(JSONObject t, long updated) throws JSONException {
		JSONArray ret = new JSONArray();
		for (JSONObject n : list("notices")) {
			if (n.getLong("updated") > updated && inGroups(t, n.getJSONArray("groups"))) {
				JSONObject out = withGroups(n, NOTICE);
				JSONArray files = n.getJSONArray("files");
				attach(out, t.getString("schoolId"), files.length() > 0 ? files.getString(0) : "");
				JSONArray attachments = new JSONArray();
				for (int i = 0; i < files.length(); i++) {
					String path = folder(t.getString("schoolId"));
					attachments.put(new JSONObject().put("fileName", files.getString(i)).put("attachmentUrl", fileUrl(files.getString(i)))
							.put("attachmentPath", path).put("filePath", path + files.getString(i)));
				}
				out.put("attachments", attachments.toString());
				ret.put(out);
			}
		}
		return ret;
	}

	private JSONArray homework(JSONObject t, long updated) throws JSONException {
		JSONArray ret = new JSONArray();
		for (JSONObject h : list("homework")) {
			if (h.getLong("updated") > updated && contains(t.getJSONArray("groups"), h.getString("groupId"))) {
				JSONObject out = pick(h, HOMEWORK);
				JSONObject subject = find("subjects", "id", h.getString("subjectId"));
				out.put("subjectName", subject.getString("name"));
				out.put("subjectCode", subject.getString("code"));
				out.put("groupName", find("groups", "id", h.getString("groupId")).getString("name"));
				attach(out, t.getString("schoolId"), h.getString("file"));
				ret.put(out);
			}
		}
		return ret;
	}

	private JSONArray leaves(JSONObject t, long updated) throws JSONException {
		JSONArray ret = new JSONArray();
		for (JSONObject l : list("leaves")) {
			if (l.getLong("updated") > updated && contains(t.getJSONArray("groups"), l.getString("groupId"))) {
				ret.put(pick(l, LEAVE));
			}
		}
		return ret;
	}

	private JSONObject pingState(String pingId, String teacherId) throws JSONException {
		for (JSONObject s : list("pingStatus")) {
			if (s.getString("pingId").equals(pingId) && s.getString("teacherId").equals(teacherId)) {
				return s;
			}
		}
		return null;
	}

	/** The ping's reply fields with this teacher's answers, as the JSON text the app stores. */
	private String fieldAnswers(JSONObject p, JSONObject state) throws JSONException {
		JSONArray ret = new JSONArray();
		for (int i = 0; i < p.getJSONArray("fields").length(); i++) {
			JSONObject f = new JSONObject(p.getJSONArray("fields").getJSONObject(i).toString());
			f.put("answer", state == null ? "" : state.getJSONObject("answers").optString(f.getString("id")));
			ret.put(f);
		}
		return ret.toString();
	}

	/** Pings sent to the teacher (or, for sent, by the teacher) newer than updated. */
	private JSONArray pings(JSONObject t, long updated, boolean sent) throws JSONException {
		JSONArray ret = new JSONArray();
		String me = t.getString("id");
		for (JSONObject p : list("pings")) {
			boolean mine = sent ? p.getString("teacherId").equals(me) : contains(p.getJSONArray("to"), me);
			JSONObject state = sent ? null : pingState(p.getString("id"), me);
			long upd = Math.max(p.getLong("updated"), state == null ? 0 : state.getLong("updated"));
			if (mine && upd > updated) {
				JSONObject out = pick(p, PING);
				attach(out, t.getString("schoolId"), p.getString("file"));
				out.put("updated", upd);
				out.put("status", state == null ? "0" : state.getString("status"));
				out.put("pingFieldAnswer", fieldAnswers(p, state));
				ret.put(out);
			}
		}
		return ret;
	}

	private JSONArray events(String schoolId, long updated) throws JSONException {
		JSONArray ret = new JSONArray();
		boolean newer = false;
		for (JSONObject e : list("events")) {
			if (e.getString("schoolId").equals(schoolId)) {
				newer |= e.getLong("updated") > updated;
				JSONObject out = pick(e, EVENT);
				JSONArray days = new JSONArray();
				for (LocalDate d = LocalDate.parse(e.getString("sDate")); !d.isAfter(LocalDate.parse(e.getString("eDate"))); d = d.plusDays(1)) {
					days.put(new JSONObject().put("sDate", d.toString()));
				}
				out.put("days", days);
				ret.put(out);
			}
		}
		return newer ? ret : new JSONArray();
	}

	// ---- the web service ----

	private static JSONObject reply(int code, String msg) throws JSONException {
		return new JSONObject().put("code", code).put("msg", msg);
	}

	private Object ws(String action, Map<String, String> p) throws JSONException {
		if (action.equals("teacher/login")) {
			for (JSONObject t : list("teachers")) {
				if (t.getString("tel").equals(p.get("tel")) && t.getString("password").equals(p.get("password"))
						&& (p.get("areaCode") == null || p.get("areaCode").equals("") || t.getString("areaCode").equals(p.get("areaCode")))) {
					return reply(1, "Welcome, " + t.getString("name")).put("teacher", teacherProfile(t)).put("school", school(t));
				}
			}
			return reply(0, "Wrong phone number or password");
		}
		JSONObject t = find("teachers", "id", p.containsKey("teacherId") ? p.get("teacherId") : "");
		if (t == null) {
			return reply(0, "Please log in");
		}
		long updated = p.containsKey("updated") ? Long.parseLong(p.get("updated")) : 0;
		switch (action) {
		case "teacherDevice/loginTrack":
		case "teacherDevice/updateRegistrationId":
			p.put("action", action);
			devices.add(p);
			return reply(1, "ok").put("currentVersion", data.getJSONObject("version"));
		case "teacher/init":
			JSONObject studentMsg = new JSONObject().put("msg", messages(t, updated)).put("ntc", notices(t, updated))
					.put("hwk", homework(t, updated)).put("lve", leaves(t, updated));
			return new JSONObject().put("teacher", teacherProfile(t)).put("school", school(t))
					.put("ping", pings(t, updated, false)).put("sentPing", pings(t, updated, true))
					.put("studentMsg", studentMsg).put("updated", clock);
		case "teacher/getMessage":
			return messages(t, updated);
		case "teacher/getNotice":
			return notices(t, updated);
		case "teacher/getHomework":
			return homework(t, updated);
		case "teacher/getLeave":
			return leaves(t, updated);
		case "teacher/getPing":
			return pings(t, updated, false);
		case "teacher/getSentPing":
			return pings(t, updated, true);
		case "teacher/getCalendar2":
			return events(t.getString("schoolId"), updated);
		case "teacher/resetPasswd":
			if (!t.getString("password").equals(p.get("currentPw"))) {
				return reply(0, "The current password is wrong");
			}
			t.put("password", p.get("NewPw"));
			return reply(1, "The password is changed");
		case "ping/updateStatus":
			return updatePing(t, p, p.get("status"));
		case "ping/updateAnswer":
			if (!t.getString("password").equals(p.get("password"))) {
				return reply(0, "Wrong password, the ping is not signed");
			}
			return updatePing(t, p, "6");
		default:
			return add(t, action, p);
		}
	}

	private JSONObject updatePing(JSONObject t, Map<String, String> p, String status) throws JSONException {
		JSONObject ping = find("pings", "id", p.get("pingId"));
		if (ping == null || !contains(ping.getJSONArray("to"), t.getString("id"))) {
			return reply(0, "No such ping");
		}
		JSONObject state = pingState(ping.getString("id"), t.getString("id"));
		if (state == null) {
			state = new JSONObject().put("pingId", ping.getString("id")).put("teacherId", t.getString("id")).put("answers", new JSONObject());
			data.getJSONArray("pingStatus").put(state);
		}
		for (Map.Entry<String, String> e : p.entrySet()) {
			if (e.getKey().startsWith("answer[")) {
				state.getJSONObject("answers").put(e.getKey().substring(7, e.getKey().length() - 1), e.getValue());
			}
		}
		state.put("status", status).put("updated", tick());
		JSONObject out = new JSONObject().put("status", status).put("updated", state.getLong("updated"))
				.put("pingFieldAnswer", fieldAnswers(ping, state));
		return reply(1, status.equals("6") ? "The ping is signed" : "ok").put("ping", out);
	}

	/** The groups that groupId names: "0" is all the teacher's groups. */
	private JSONArray groupsOf(JSONObject t, String groupId) throws JSONException {
		if ("0".equals(groupId)) {
			return t.getJSONArray("groups");
		}
		return contains(t.getJSONArray("groups"), groupId) ? new JSONArray().put(groupId) : null;
	}

	private JSONObject add(JSONObject t, String action, Map<String, String> p) throws JSONException {
		String[] required = action.equals("message/add") ? new String[] { "groupId", "content" }
				: action.equals("notice/add") ? new String[] { "groupId", "title", "content", "expiryDate" }
				: action.equals("homework/add") ? new String[] { "groupId", "subjectId", "title", "handinDate" }
				: action.equals("ping/add") ? new String[] { "title", "content" } : null;
		if (required == null) {
			return reply(0, "Unknown action " + action);
		}
		for (String k : required) {
			if (p.get(k) == null || p.get(k).equals("")) {
				return reply(0, k + " is required");
			}
		}
		JSONArray groups = groupsOf(t, p.get("groupId"));
		if (!action.equals("ping/add") && groups == null) {
			return reply(0, "Not a group of yours");
		}
		String today = date(0);
		JSONObject r = new JSONObject().put("publishDate", today).put("created", today).put("sender", t.getString("name"))
				.put("studentName", "");
		if (action.equals("message/add")) {
			r.put("id", nextId("messages")).put("groups", groups).put("content", p.get("content")).put("pushType", "1")
					.put("refId", "0").put("readBy", new JSONArray()).put("updated", tick());
			data.getJSONArray("messages").put(r);
			return reply(1, "The message is sent");
		}
		if (action.equals("notice/add")) {
			String id = nextId("notices");
			r.put("id", id).put("groups", groups).put("title", p.get("title")).put("content", p.get("content"))
					.put("code", "N-" + id).put("expiryDate", p.get("expiryDate")).put("needReply", "1".equals(p.get("needReply")) ? "1" : "0")
					.put("files", new JSONArray()).put("signedBy", new JSONArray()).put("updated", tick());
			data.getJSONArray("notices").put(r);
			return reply(1, "The notice is sent");
		}
		if (action.equals("homework/add")) {
			if (find("subjects", "id", p.get("subjectId")) == null) {
				return reply(0, "No such subject");
			}
			for (int i = 0; i < groups.length(); i++) {
				data.getJSONArray("homework").put(new JSONObject(r.toString()).put("id", nextId("homework"))
						.put("groupId", groups.getString(i)).put("subjectId", p.get("subjectId")).put("title", p.get("title"))
						.put("handinDate", p.get("handinDate")).put("file", "").put("updated", tick()));
			}
			return reply(1, "The homework is given");
		}
		JSONArray to = new JSONArray();
		for (JSONObject other : list("teachers")) {
			if (other.getString("schoolId").equals(t.getString("schoolId")) && !other.getString("id").equals(t.getString("id"))) {
				to.put(other.getString("id"));
			}
		}
		r.put("id", nextId("pings")).put("teacherId", t.getString("id")).put("title", p.get("title")).put("content", p.get("content"))
				.put("htmlContent", "").put("pushType", "0").put("refId", "0").put("needReply", "1".equals(p.get("needReply")) ? "1" : "0")
				.put("to", to).put("file", "").put("fields", new JSONArray()).put("updated", tick());
		data.getJSONArray("pings").put(r);
		return reply(1, "The ping is sent to " + to.length() + " teachers");
	}

	// ---- the admin pages ----

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** A row per student of the record's groups (or its one student), marked by the list given. */
	private String studentRows(JSONObject r, String listKey, String yes, String no) throws JSONException {
		StringBuilder sb = new StringBuilder();
		int count = 0, total = 0;
		JSONArray groups = r.getJSONArray("groups");
		for (int i = 0; i < groups.length(); i++) {
			JSONArray students = find("groups", "id", groups.getString(i)).getJSONArray("students");
			for (int j = 0; j < students.length(); j++) {
				String s = students.getString(j);
				if (r.getString("studentName").equals("") || r.getString("studentName").equals(s)) {
					boolean done = contains(r.getJSONArray(listKey), s);
					count += done ? 1 : 0;
					total++;
					sb.append("<tr><td>").append(esc(s)).append("</td><td>").append(done ? yes : no).append("</td></tr>");
				}
			}
		}
		return "<p>" + yes + ": " + count + " / " + total + "</p><table>" + sb + "</table>";
	}

	private String admin(String page, Map<String, String> p) throws JSONException {
		JSONObject t = null;
		for (JSONObject each : list("teachers")) {
			if (md5(each.getString("id") + ":" + each.getString("tel")).equals(p.get("teacherToken"))) {
				t = each;
			}
		}
		if (t == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		if (page.equals("message/mobstat") || page.equals("notice/mobstat")) {
			boolean msg = page.startsWith("message");
			JSONObject r = find(msg ? "messages" : "notices", "id", String.valueOf(p.get("id")));
			if (r == null || !inGroups(t, r.getJSONArray("groups"))) {
				return "<h3>No such record</h3>";
			}
			sb.append("<h3>").append(esc(msg ? r.getString("content") : r.getString("title"))).append("</h3>");
			sb.append(msg ? studentRows(r, "readBy", "Read", "Not read") : studentRows(r, "signedBy", "Signed", "Not signed"));
		} else if (page.equals("ping/mobstat")) {
			JSONObject ping = find("pings", "id", String.valueOf(p.get("id")));
			if (ping == null || !ping.getString("teacherId").equals(t.getString("id"))) {
				return "<h3>No such ping</h3>";
			}
			sb.append("<h3>").append(esc(ping.getString("title"))).append("</h3><table>");
			for (int i = 0; i < ping.getJSONArray("to").length(); i++) {
				String id = ping.getJSONArray("to").getString(i);
				JSONObject state = pingState(ping.getString("id"), id);
				String status = state == null ? "0" : state.getString("status");
				status = status.equals("6") ? "Signed" : status.equals("4") ? "Read" : "Unread";
				sb.append("<tr><td>").append(esc(find("teachers", "id", id).getString("name"))).append("</td><td>").append(status)
						.append("</td><td>").append(esc(state == null ? "" : state.getJSONObject("answers").toString())).append("</td></tr>");
			}
			sb.append("</table>");
		} else if (page.equals("attendance/mobstat")) {
			sb.append("<h3>Attendance</h3><table>");
			for (JSONObject a : list("attendance")) {
				if (contains(t.getJSONArray("groups"), a.getString("groupId"))) {
					sb.append("<tr><td>").append(date(a.getInt("day"))).append("</td><td>")
							.append(esc(find("groups", "id", a.getString("groupId")).getString("name"))).append("</td><td>")
							.append(esc(a.getString("studentName"))).append("</td><td>").append(a.getString("status")).append("</td></tr>");
				}
			}
			sb.append("</table>");
		} else {
			return "<h3>No such page</h3>";
		}
		return sb.toString();
	}

	// ---- HTTP ----

	private static Map<String, String> params(String query, Map<String, String> into) throws IOException {
		if (query != null && !query.equals("")) {
			for (String pair : query.split("&")) {
				int i = pair.indexOf('=');
				into.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
						i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		return into;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		requests.add(path);
		Map<String, String> p = params(ex.getRequestURI().getRawQuery(), new HashMap<String, String>());
		params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
		try {
			Path file = DIR.resolve("files").resolve(path.replaceFirst("^/files/", "")).normalize();
			if (path.startsWith("/files/") && file.startsWith(DIR.resolve("files")) && Files.isRegularFile(file)) {
				type = "application/octet-stream";
				body = Files.readAllBytes(file);
			} else if (path.startsWith("/ws/")) {
				body = (ws(path.substring(4), p).toString() + "\n").getBytes(StandardCharsets.UTF_8);
			} else if (path.startsWith("/admin/")) {
				String html = admin(path.substring(7), p);
				status = html == null ? 403 : 200;
				type = "text/html; charset=utf-8";
				body = ("<html><body>" + (html == null ? "<h3>Refused: wrong teacher token</h3>" : html) + "</body></html>")
						.getBytes(StandardCharsets.UTF_8);
			} else {
				status = 404;
				body = "not found".getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			status = 500;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
