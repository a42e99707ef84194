// Stand-in for the app's HTTP backend: its state in memory (users, friends, photos, square posts, companies,
// jobs, sign-ups, invitations, works, comments, registration codes), first filled from stubs/server/seed.txt.
package stubserver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Store {

	static class User {
		long uid;
		boolean pub;
		String ln, pw, nick, real, year, area, phone, sign, menu, post, salary, avatar, bg, key = "";
		int sex;
		List<String> album = new ArrayList<String>();
		Set<Long> friends = new LinkedHashSet<Long>();
	}

	static class Com {
		long id, area, contact;
		String name, logo, labels;
		List<String> imgs;
		List<Job> jobs = new ArrayList<Job>();
	}

	static class Job {
		long id, salary;
		Com com;
		String name, num, workTime, day, salaryTrue, rest, jtype, time, labels, req;
		boolean rec, mps;
		Set<Long> signed = new LinkedHashSet<Long>(), liked = new LinkedHashSet<Long>();
	}

	static class Cm {
		long id, uid;
		String time, des;
		List<Cm> kids = new ArrayList<Cm>();
	}

	static class Post {
		long sid, uid;
		double lat, lon;
		int state, remaining;
		String time, pics, des, radio = "";
		Set<Long> praise = new LinkedHashSet<Long>();
		List<Cm> cms = new ArrayList<Cm>();
	}

	static class Work {
		long wid, author;
		String state, vPath, cover, title, des, script, chars, board;
		List<Cm> cms = new ArrayList<Cm>();
	}

	Map<Long, String> areas = new LinkedHashMap<Long, String>();
	Map<Long, User> users = new LinkedHashMap<Long, User>();
	Map<Long, Com> coms = new LinkedHashMap<Long, Com>();
	Map<Long, Job> jobs = new LinkedHashMap<Long, Job>();
	Map<Long, Post> posts = new LinkedHashMap<Long, Post>();
	Map<Long, Work> works = new LinkedHashMap<Long, Work>();
	List<long[]> invs = new ArrayList<long[]>(); // uid, jobID
	List<String> invRemarks = new ArrayList<String>();
	Map<String, String> codes = new HashMap<String, String>(); // mobile -> registration code
	Map<String, byte[]> images = new HashMap<String, byte[]>(); // image code -> uploaded bytes
	User pub;
	long nextImg = 7001, nextCm = 1;

	Store(Path seed) throws IOException {
		for (String line : Files.readAllLines(seed)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "area":
				areas.put(n(f[1]), f[2]);
				break;
			case "user":
			case "pub":
				User u = new User();
				u.uid = n(f[1]);
				u.ln = f[2];
				u.pw = f[3];
				u.nick = f[4];
				u.sign = f[5];
				u.menu = f[6];
				u.avatar = f[7];
				u.bg = f[8];
				u.pub = f[0].equals("pub");
				if (u.pub) pub = u;
				else {
					u.real = f[9];
					u.sex = (int) n(f[10]);
					u.year = f[11];
					u.area = f[12];
					u.phone = f[13];
					u.post = f[14];
					u.salary = f[15];
				}
				users.put(u.uid, u);
				break;
			case "friend":
				users.get(n(f[1])).friends.add(n(f[2]));
				users.get(n(f[2])).friends.add(n(f[1]));
				break;
			case "com":
				Com c = new Com();
				c.id = n(f[1]);
				c.name = f[2];
				c.area = n(f[3]);
				c.contact = n(f[4]);
				c.logo = f[5];
				c.imgs = f[6].isEmpty() ? new ArrayList<String>() : Arrays.asList(f[6].split(","));
				c.labels = f[7];
				coms.put(c.id, c);
				break;
			case "job":
				Job j = new Job();
				j.id = n(f[1]);
				j.com = coms.get(n(f[2]));
				j.name = f[3];
				j.num = f[4];
				j.salary = n(f[5]);
				j.salaryTrue = f[6];
				j.workTime = f[7];
				j.day = f[8];
				j.rest = f[9];
				j.jtype = f[10];
				j.rec = f[11].equals("1");
				j.mps = f[12].equals("1");
				j.time = f[13];
				j.labels = f[14];
				j.req = f[15];
				j.com.jobs.add(j);
				jobs.put(j.id, j);
				break;
			case "sq":
				Post p = new Post();
				p.sid = n(f[1]);
				p.uid = n(f[2]);
				p.lat = Double.parseDouble(f[3]);
				p.lon = Double.parseDouble(f[4]);
				p.state = (int) n(f[5]);
				p.remaining = (int) n(f[6]);
				p.time = f[7];
				p.pics = f[8];
				p.des = f[9];
				posts.put(p.sid, p);
				break;
			case "work":
				Work w = new Work();
				w.wid = n(f[1]);
				w.author = n(f[2]);
				w.state = f[3];
				w.vPath = f[4];
				w.cover = f[5];
				w.title = f[6];
				w.des = f[7];
				w.script = f[8];
				w.chars = f[9];
				w.board = f[10];
				works.put(w.wid, w);
				break;
			case "tc":
				List<Cm> l = f[1].startsWith("s") ? posts.get(n(f[1].substring(1))).cms : works.get(n(f[1].substring(1))).cms;
				addCm(l, n(f[2]), n(f[3]), f[5]).time = f[4];
				break;
			case "inv":
				invs.add(new long[] { n(f[1]), n(f[2]) });
				invRemarks.add(f[3]);
				break;
			}
		}
	}

	static long n(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	User login(String ln, String pw) {
		User u = byName(ln);
		return u != null && !u.pub && u.pw.equals(pw) ? u : null;
	}

	User byName(String ln) {
		for (User u : users.values())
			if (u.ln.equals(ln)) return u;
		return null;
	}

	User byKey(String key) {
		for (User u : users.values())
			if (!u.key.isEmpty() && u.key.equals(key)) return u;
		return null;
	}

	long areaId(String name) {
		for (Map.Entry<Long, String> e : areas.entrySet())
			if (e.getValue().equals(name)) return e.getKey();
		return 0;
	}

	long nextUid() {
		long m = 1;
		for (long id : users.keySet())
			if (id % 10 == 1) m = Math.max(m, id);
		return m + 10;
	}

	// a new comment, or a reply under the comment father (or under the comment that holds father)
	Cm addCm(List<Cm> l, long uid, long father, String des) {
		Cm c = new Cm();
		c.id = nextCm++;
		c.uid = uid;
		c.des = des;
		c.time = now();
		for (Cm t : l)
			if (father != 0 && (t.id == father || t.kids.stream().anyMatch(k -> k.id == father))) {
				t.kids.add(c);
				return c;
			}
		l.add(c);
		return c;
	}

	String addImage(byte[] b) {
		String code = "" + nextImg++;
		images.put(code, b);
		return code;
	}
}
