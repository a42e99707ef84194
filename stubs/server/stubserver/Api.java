// Stand-in for the app's HTTP backend (/IMUsers/, /jmxClient/, /NMGClient/, works, images, the job page, the
// update download): every answer is computed from the Store and the request. Plus /stub/PublishFF, a command of
// the stand-in's own that sends a news item from the public account to all users through the IM server, and
// /stub/SquarePost, one that puts a square post of a user (the app only reads, praises and deletes them),
// /stub/Recommend and /stub/Invite, a company's own steps (a job's recommendation on or off; an invitation of a user
// to a job, or without remark its withdrawal), and /stub/Down, after which the next call of an API (name) finds the
// backend down (503, nothing else).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import stubserver.Store.Cm;
import stubserver.Store.Com;
import stubserver.Store.Job;
import stubserver.Store.Post;
import stubserver.Store.User;
import stubserver.Store.Work;

import static java.nio.charset.StandardCharsets.UTF_8;
import static stubserver.Store.n;
import static stubserver.Web.enc;
import static stubserver.Web.m;

class Api implements HttpHandler {

	static final String BASE = "http://127.0.0.1:18083";
	static final String AUTHED = "MyInfo|EditSelfInfo|AddImg|DelImg|SetImg|FriendDes|AddFriend|Friends|SearchFriends|"
			+ "SquareInfoListSelf|DelFromSquare|SquarePraise|SquareTucaoList|SquareTucao|SearchCompanyList|JobList|"
			+ "SignUpJobs|GetRE|GetIncites|ILikeJob|ClientTucao";
	final Store st;
	final SecureRandom rnd = new SecureRandom();
	final Set<String> down = ConcurrentHashMap.newKeySet(); // APIs whose next call finds the backend down

	Api(Store st) {
		this.st = st;
	}

	public void handle(HttpExchange h) throws IOException {
		Object r = null;
		String path = h.getRequestURI().getPath();
		try {
			Map<String, String> p = new HashMap<String, String>();
			Map<String, byte[]> f = new HashMap<String, byte[]>();
			Web.params(h, p, f);
			if (down.remove(path.substring(path.lastIndexOf('/') + 1))) {
				Web.send(h, 503, "text/plain", new byte[0]);
				return;
			}
			synchronized (st) {
				r = route(path, p, f);
			}
		} catch (Exception e) {
			e.printStackTrace();
			r = fail("-1");
		}
		if (r == null) Web.send(h, 404, "text/plain", "not found".getBytes(UTF_8));
		else if (r instanceof byte[]) Web.send(h, 200, path.startsWith("/download/") ? "application/vnd.android.package-archive"
				: ((byte[]) r)[0] == (byte) 0xff ? "image/jpeg" : "image/png", (byte[]) r);
		else if (r instanceof String) Web.send(h, 200, "text/html; charset=utf-8", ((String) r).getBytes(UTF_8));
		else Web.send(h, 200, "application/json; charset=utf-8", Web.json(r).getBytes(UTF_8));
	}

	static Map<String, Object> fail(String msg) {
		return m("success", false, "msg", msg);
	}

	static Map<String, Object> ok(String msg) {
		return m("success", true, "msg", msg);
	}

	static String img(String code) {
		return code == null || code.isEmpty() ? "" : BASE + "/faceDump/" + code;
	}

	Object route(String path, Map<String, String> p, Map<String, byte[]> f) throws IOException {
		if (path.startsWith("/faceDump/") || path.startsWith("/ff/")) {
			String code = path.substring(path.lastIndexOf('/') + 1);
			return st.images.containsKey(code) ? st.images.get(code) : Web.png(code);
		}
		if (path.equals("/download/nmgapp.apk"))
			return ("nmgapp update package, version " + Integer.getInteger("stub.version", 1)).getBytes(UTF_8);
		if (path.equals("/job")) return jobPage(p);
		String api = path.substring(path.lastIndexOf('/') + 1);
		if (api.equals("CheckClientVersionAD")) {
			int cur = Integer.getInteger("stub.version", 1);
			long v = p.getOrDefault("version", "").matches("\\d+") ? n(p.get("version")) : -1;
			return v < 0 ? m("result", -1, "msg", "bad version") : v >= cur ? m("result", 0, "msg", "")
					: m("result", 1, "msg", BASE + "/download/nmgapp.apk");
		}
		if (api.equals("ClientLogin")) {
			User u = st.login(p.get("loginName"), p.get("password"));
			if (u == null) return fail("-2");
			u.key = Long.toHexString(rnd.nextLong());
			long a = st.areaId(u.area);
			return m("success", true, "msg", "", "uid", u.uid, "userName", enc(u.nick), "sign", enc(u.sign), "menu",
					enc(u.menu), "avatarCode", u.avatar, "bgImgCode", u.bg, "areaId", a, "areaName", enc(u.area),
					"areaImgCode", "" + (3000 + a), "key", u.key);
		}
		if (api.equals("ClientDetailed")) {
			User t = st.users.get(n(p.getOrDefault("target", "")));
			if (st.byKey(p.get("key")) == null) return fail("-3");
			if (t == null) return fail("-4");
			return m("success", true, "msg", "", "uid", t.uid, "userName", enc(t.nick), "sign", enc(t.sign), "menu",
					enc(t.menu), "avatarCode", t.avatar, "bgImgCode", t.bg);
		}
		if (api.equals("SendRegCode")) {
			String mob = p.getOrDefault("mobile", "");
			if (mob.isEmpty()) return fail("-5");
			String c = String.format("%04d", rnd.nextInt(10000));
			st.codes.put(mob, c);
			System.out.println("[sms] " + mob + " code " + c);
			return m("success", true, "msg", "", "code", "Sent");
		}
		if (api.equals("RegUser")) {
			String ln = p.getOrDefault("loginName", ""), mob = p.getOrDefault("mobile", "");
			if (ln.isEmpty() || p.getOrDefault("password", "").isEmpty()) return fail("信息不完整");
			if (st.byName(ln) != null) return fail("登录名已被使用");
			if (!p.getOrDefault("code", "").equals(st.codes.get(mob))) return fail("验证码错误");
			st.codes.remove(mob);
			User u = new User();
			u.uid = st.nextUid();
			u.ln = ln;
			u.pw = p.get("password");
			u.nick = p.getOrDefault("userName", "");
			u.real = p.getOrDefault("realName", "");
			u.sex = "1".equals(p.get("sex")) ? 1 : 0;
			u.phone = mob;
			u.year = u.area = u.sign = u.menu = u.post = u.salary = "";
			u.avatar = u.bg = "0";
			st.users.put(u.uid, u);
			return ok("");
		}
		if (api.equals("WorksInfo")) {
			Work w = st.works.get(n(p.getOrDefault("wid", "")));
			if (w == null) return fail("-4");
			User a = st.users.get(w.author);
			List<String> board = new ArrayList<String>();
			for (String c : w.board.split(",")) board.add(img(c));
			return m("success", true, "title", enc(w.title), "des", enc(w.des), "state", w.state, "vPath", w.vPath,
					"frontCover", img(w.cover), "aName", enc(a.nick), "aImg", img(a.avatar), "script", enc(w.script),
					"character", Arrays.asList(w.chars.split(",")), "storyboard", board);
		}
		if (api.equals("TucaoList")) {
			Work w = st.works.get(n(p.getOrDefault("wid", "")));
			if (w == null) return fail("-4");
			return page(cms(w.cms, "userName", "avatar"), p);
		}
		if (api.equals("PublishFF")) {
			String rows = p.getOrDefault("rows", "[]");
			String text = "\"sakFF\":" + Web.json(m("tit", p.getOrDefault("tit", ""), "img", n(p.getOrDefault("img", "")),
					"text", p.getOrDefault("text", ""), "url", p.getOrDefault("url", ""), "get",
					!"false".equals(p.get("get")), "size", Web.count(rows), "rows", new Web.Raw(rows)));
			List<Long> to = new ArrayList<Long>();
			for (User u : st.users.values())
				if (!u.pub) to.add(u.uid);
			StubServers.im.publishNews(st.pub.uid, to.stream().mapToLong(Long::longValue).toArray(), text);
			return m("success", true, "msg", "sent to " + to.size() + " users", "text", text);
		}
		if (api.equals("Down")) {
			down.add(p.getOrDefault("name", ""));
			return ok("");
		}
		if (api.equals("Recommend")) {
			Job j = st.jobs.get(n(p.getOrDefault("jid", "")));
			if (j == null) return fail("岗位不存在");
			j.rec = !"false".equals(p.get("rec"));
			return ok("");
		}
		if (api.equals("Invite")) {
			long[] inv = { n(p.getOrDefault("uid", "")), n(p.getOrDefault("jid", "")) };
			if (!st.jobs.containsKey(inv[1])) return fail("岗位不存在");
			for (int i = st.invs.size() - 1; i >= 0; i--)
				if (Arrays.equals(st.invs.get(i), inv)) {
					st.invs.remove(i);
					st.invRemarks.remove(i);
				}
			if (p.containsKey("remark")) {
				st.invs.add(inv);
				st.invRemarks.add(p.get("remark"));
			}
			return ok("");
		}
		if (api.equals("SquarePost")) {
			User o = st.login(p.get("loginName"), p.get("password"));
			if (o == null) return fail("用户名或密码错误");
			Post s = new Post();
			s.sid = st.posts.keySet().stream().mapToLong(Long::longValue).max().orElse(0) + 1;
			s.uid = o.uid;
			s.lat = d(p.get("lat"));
			s.lon = d(p.get("lon"));
			s.state = (int) n(p.getOrDefault("state", "1"));
			s.remaining = (int) n(p.getOrDefault("remaining", "0"));
			s.time = Store.now();
			s.pics = p.getOrDefault("pics", "");
			s.radio = p.getOrDefault("radio", "");
			s.des = p.getOrDefault("des", "");
			st.posts.put(s.sid, s);
			return m("success", true, "msg", "", "sid", s.sid);
		}
		if (!api.matches(AUTHED)) return null;
		User u = p.containsKey("k") ? st.login(p.get("k"), p.get("v")) : st.login(p.get("loginName"), p.get("password"));
		if (u == null) return fail("用户名或密码错误");
		return authed(api, u, p, f);
	}

	Object authed(String api, User u, Map<String, String> p, Map<String, byte[]> f) {
		String v = p.getOrDefault("value", ""), photo = p.getOrDefault("photoID", "");
		Post post = st.posts.get(n(p.getOrDefault("sid", "")));
		switch (api) {
		case "MyInfo":
			return m("success", true, "msg", "", "nickName", u.nick, "sex", u.sex == 0 ? "男" : "女", "year", u.year,
					"area", u.area, "realName", u.real, "phone", u.phone, "typeDes", u.post, "salary", u.salary,
					"album", album(u));
		case "EditSelfInfo":
			switch (p.getOrDefault("key", "")) {
			case "nickName": u.nick = v; break;
			case "sex": u.sex = v.equals("1") || v.equals("女") ? 1 : 0; break;
			case "year": u.year = v; break;
			case "area": u.area = v; break;
			case "realName": u.real = v; break;
			case "phone": u.phone = v; break;
			case "postType": u.post = v; break;
			case "salary": u.salary = v; break;
			default: return fail("不能修改此项");
			}
			return ok("");
		case "AddImg":
			byte[] b = f.get("img");
			if (b == null || b.length == 0) return fail("没有收到图片");
			u.album.add(st.addImage(b));
			return ok("");
		case "DelImg":
			if (!u.album.remove(photo)) return fail("图片不存在");
			st.images.remove(photo);
			if (photo.equals(u.avatar)) u.avatar = "0";
			return ok("");
		case "SetImg":
			if (!u.album.contains(photo)) return fail("图片不存在");
			u.avatar = photo;
			return ok("");
		case "FriendDes":
			User t = st.users.get(n(p.getOrDefault("target", "")));
			if (t == null) return fail("-4");
			return m("success", true, "msg", "", "imgUrl", img(t.avatar), "backImg", img(t.bg), "nickName", t.nick,
					"sex", t.pub ? "" : t.sex == 0 ? "男" : "女", "year", t.pub ? "" : t.year, "area",
					t.pub ? "" : t.area, "album", album(t));
		case "AddFriend":
			User a = st.users.get(n(p.getOrDefault("imID", "")));
			if (a == null || a.pub) return fail("用户不存在");
			if (a == u) return fail("不能添加自己");
			if (!u.friends.add(a.uid)) return fail("已经是好友了");
			a.friends.add(u.uid);
			return ok("");
		case "Friends":
		case "SearchFriends":
			String kw = p.getOrDefault("keyword", "");
			List<Object> rows = new ArrayList<Object>();
			for (User o : st.users.values())
				if (api.equals("Friends") ? u.friends.contains(o.uid)
						: !o.pub && o != u && !kw.isEmpty() && (o.nick.contains(kw) || o.ln.contains(kw) || kw.equals("" + o.uid)))
					rows.add(m("imID", o.uid, "nickName", o.nick, "imgUrl", img(o.avatar)));
			return m("success", true, "msg", "", "rows", rows);
		case "SquareInfoListSelf":
			double lat = d(p.get("lat")), lon = d(p.get("lon"));
			List<Object> ps = new ArrayList<Object>();
			for (Post s : st.posts.values()) {
				if (s.uid != u.uid) continue;
				int cn = s.cms.size();
				for (Cm c : s.cms) cn += c.kids.size();
				List<String> pics = new ArrayList<String>();
				for (String c : s.pics.split(",")) if (!c.isEmpty()) pics.add(img(c));
				ps.add(0, m("sid", s.sid, "imgUrl", img(u.avatar), "sex", u.sex, "birthday", u.year, "createTime", s.time,
						"state", s.state, "remaining", s.remaining, "nickName", enc(u.nick), "description", enc(s.des),
						"picUrl", String.join("<*>", pics), "radioUrl", s.radio, "imID", "" + u.uid, "distance",
						lat == 0 && lon == 0 ? "" : String.format("%.1fkm", km(lat, lon, s.lat, s.lon)),
						"praise", s.praise.size(), "comments", cn));
			}
			return m("success", true, "msg", "", "rows", page(ps, p));
		case "DelFromSquare":
			if (post == null || post.uid != u.uid) return fail("不能删除这条信息");
			st.posts.remove(post.sid);
			return ok("");
		case "SquarePraise":
			if (post == null) return fail("信息不存在");
			return post.praise.add(u.uid) ? ok("") : fail("已经赞过了");
		case "SquareTucaoList":
			return post == null ? fail("信息不存在") : cms(post.cms, "nickName", "imgUrl");
		case "SquareTucao":
		case "ClientTucao":
			Work w = st.works.get(n(p.getOrDefault("wid", "")));
			List<Cm> tl = api.equals("SquareTucao") ? (post == null ? null : post.cms) : (w == null ? null : w.cms);
			if (tl == null) return fail("信息不存在");
			if (p.getOrDefault("des", "").isEmpty()) return fail("评论内容为空");
			st.addCm(tl, u.uid, n(p.getOrDefault("father", "0")), p.get("des"));
			return ok("");
		case "SearchCompanyList":
			String ar = p.getOrDefault("areaID", ""), key = p.getOrDefault("keyword", "");
			List<Object> cs = new ArrayList<Object>();
			for (Com c : st.coms.values()) {
				List<String> names = new ArrayList<String>();
				for (Job j : c.jobs) names.add(j.name);
				if ((ar.isEmpty() || n(ar) == c.area) && (c.name.contains(key) || c.labels.contains(key) || names.toString().contains(key)))
					cs.add(m("comID", c.id, "comName", c.name, "jobs", names, "labels", labels(c.labels)));
			}
			return m("success", true, "msg", "", "rows", page(cs, p));
		case "JobList":
			Com c = st.coms.get(n(p.getOrDefault("comID", "")));
			if (c == null) return fail("企业不存在");
			List<Object> js = new ArrayList<Object>(), imgs = new ArrayList<Object>();
			for (Job j : c.jobs)
				js.add(m("jobID", j.id, "jobName", j.name, "jobNum", j.num, "jobSalary", "" + j.salary, "workTime",
						j.workTime, "jobDay", j.day, "salaryTrue", j.salaryTrue, "restTime", j.rest, "requirements",
						enc(j.req), "labels", labels(j.labels)));
			for (String i : c.imgs) imgs.add(img(i));
			return m("success", true, "msg", "", "rows", js, "imgs", imgs, "imgb", imgs);
		case "SignUpJobs":
			Com sc = st.coms.get(n(p.getOrDefault("comID", "")));
			List<Job> sj = new ArrayList<Job>();
			for (String id : p.getOrDefault("jobID", "").split(",")) {
				Job j = st.jobs.get(n(id));
				if (j == null || j.com != sc) return fail("岗位不存在");
				sj.add(j);
			}
			int added = 0;
			for (Job j : sj) if (j.signed.add(u.uid)) added++;
			return added > 0 ? ok("报名成功") : fail("已经报名过了");
		case "GetRE":
		case "GetIncites":
			List<Object> re = new ArrayList<Object>();
			if (api.equals("GetRE")) {
				for (Job j : st.jobs.values()) if (j.rec) re.add(reRow(j));
				re.sort((x, y) -> ((String) ((Map<?, ?>) y).get("time")).compareTo((String) ((Map<?, ?>) x).get("time")));
			} else
				for (int i = st.invs.size() - 1; i >= 0; i--)
					if (st.invs.get(i)[0] == u.uid) {
						Map<String, Object> r = reRow(st.jobs.get(st.invs.get(i)[1]));
						r.put("remark", st.invRemarks.get(i));
						re.add(r);
					}
			return m("success", true, "msg", "", "rows", page(re, p));
		case "ILikeJob":
			Job lj = st.jobs.get(n(p.getOrDefault("jid", "")));
			if (lj == null) return fail("岗位不存在");
			lj.liked.add(u.uid);
			return ok("");
		}
		return null;
	}

	Map<String, Object> reRow(Job j) {
		return m("id", j.id, "tit", j.name, "com", j.com.name, "img", img(j.com.logo), "oth", j.salary, "area",
				st.areas.getOrDefault(j.com.area, ""), "jtype", j.jtype, "labels", j.labels, "defImg",
				j.com.logo.isEmpty(), "mps", j.mps, "time", j.time);
	}

	List<Object> album(User u) {
		List<Object> l = new ArrayList<Object>();
		for (String id : u.album) l.add(m("photoID", id, "imgUrl", img(id)));
		return l;
	}

	static List<String> labels(String s) {
		return s.isEmpty() ? new ArrayList<String>() : Arrays.asList(s.split("`"));
	}

	// comments with their replies; nk, ik: the names of the name and avatar fields
	List<Object> cms(List<Cm> l, String nk, String ik) {
		List<Object> r = new ArrayList<Object>();
		for (Cm c : l) {
			List<Object> kids = new ArrayList<Object>();
			for (Cm k : c.kids) {
				User ku = st.users.get(k.uid);
				kids.add(m(nk + "In", enc(ku.nick), ik + "In", img(ku.avatar), "desIn", enc(k.des)));
			}
			User cu = st.users.get(c.uid);
			r.add(m("id", c.id, nk, enc(cu.nick), ik, img(cu.avatar), "des", enc(c.des), "time", c.time, "rows", kids));
		}
		return r;
	}

	static List<Object> page(List<Object> l, Map<String, String> p) {
		int s = (int) Math.min(l.size(), Math.max(0, n(p.getOrDefault("start", "0"))));
		int c = p.containsKey("count") ? (int) n(p.get("count")) : l.size();
		return new ArrayList<Object>(l.subList(s, Math.min(l.size(), s + Math.max(0, c))));
	}

	static double d(String s) {
		try {
			return Double.parseDouble(s);
		} catch (Exception e) {
			return 0;
		}
	}

	static double km(double la1, double lo1, double la2, double lo2) {
		double a = Math.pow(Math.sin(Math.toRadians(la2 - la1) / 2), 2) + Math.cos(Math.toRadians(la1))
				* Math.cos(Math.toRadians(la2)) * Math.pow(Math.sin(Math.toRadians(lo2 - lo1) / 2), 2);
		return 12742 * Math.asin(Math.sqrt(a));
	}

	String jobPage(Map<String, String> p) {
		Job j = st.jobs.get(n(p.getOrDefault("jid", "")));
		if (j == null) return null;
		User me = st.users.get(n(p.getOrDefault("sakWebPostIMID", "")));
		String who = me == null ? "" : esc(me.nick) + (j.signed.contains(me.uid) ? "，你已报名" : "，你还没有报名");
		return "<html><head><meta charset=\"utf-8\"><title>" + esc(j.name) + "</title></head><body><h3>" + esc(j.name)
				+ "</h3><p>" + esc(j.com.name) + " " + esc(st.areas.getOrDefault(j.com.area, "")) + "</p><p>薪资 "
				+ j.salary + "，实发 " + esc(j.salaryTrue) + "，" + esc(j.workTime) + "，" + esc(j.day) + "，休息 "
				+ esc(j.rest) + "</p><p>" + esc(j.req) + "</p><p>招 " + esc(j.num) + " 人，已报名 " + j.signed.size()
				+ " 人，" + j.liked.size() + " 人喜欢</p><p>" + who + "</p><a href=\"sakWeb://option=toim,uid="
				+ j.com.contact + ",jid=" + j.id + "\">联系招聘方</a></body></html>";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
