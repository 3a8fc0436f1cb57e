/*
 * Part of the replacement for the app's backend (stubs/backend), for local runs and tests: the state
 * (users, SMS codes, family members, favourites, prescriptions, test results and diagnoses, all in
 * memory) and the JSON operations of /tcm/?op=... and /tcm_sugg.
 *
 * Answers: {"code":"ok", ...} or {"code":"error","errno":N,"msg":...}. The errno values:
 *   1 phone number not 11 digits          11 user not registered
 *   2 parameter missing or malformed      12 wrong password (or none set yet)
 *   3 the SMS stand-in could not send     13 wrong SMS code
 *   4 more than 10 codes a minute         14 SMS code expired (10 minutes)
 *   5 unknown op / reqtype / appname      15 no such member for this user
 *   6 no newer version (update.php)       16 no such favourite for this user
 *  21 a prescription without any herb
 * A user's uid is the phone number; every user has a main person and any number of members, each
 * with a numeric person id.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Keeps all state in static maps and counters that live only as long as the process, and turns
 * each request into an answer map: op() dispatches on the "op" parameter, suggest() searches the
 * Data lists, and assess, storeResult, personOf and storeDiagnosis serve the constitution test and
 * the diagnoses. Code login and password setting both need getAuthCode to have stored a code for
 * the phone first. A code login leaves that code usable, while setting the password removes it.
 * Person ids come from one counter starting at 10001, shared by the main persons and the members
 * of every user.
 */
final class Store {
    private Store() {}

    static final long CODE_TTL_MS = 10 * 60 * 1000;
    static final int CODES_PER_MINUTE = 10;
    static Path smsOutbox;
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class User {
        final String uid;
        String password = ""; // md5 hex as the app sends it, lower case; "" = none set
        final String mainId;
        final List<String> members = new ArrayList<>();
        User(String uid, String mainId) { this.uid = uid; this.mainId = mainId; }
    }

    static final class Person {
        final String id, uid;
        final boolean main;
        String nick = "", head = "", sex = "", birthday = "", age = "";
        String constitution = "", constitutionName = "", constitutionInfo = "";
        long constitutionTime;
        final List<Result> results = new ArrayList<>();
        Person(String id, String uid, boolean main) { this.id = id; this.uid = uid; this.main = main; }
    }

    /** A worked-out constitution test: the answers, the winner and every constitution's mean. */
    record Result(String answer, int best, double[] means, long time) {}

    record Code(String code, long sent) {}

    record Favourite(String id, String uid, String type, String item, long time) {}

    record Prescription(String id, String uid, List<String[]> herbs, long time) {}

    record Diagnosis(String uid, String personId, String query, int imageBytes, long time) {}

    static final Map<String, User> users = new LinkedHashMap<>();
    static final Map<String, Person> persons = new HashMap<>();
    static final Map<String, Code> codes = new HashMap<>();
    static final Map<String, Deque<Long>> codeTimes = new HashMap<>();
    static final Map<String, Favourite> favourites = new LinkedHashMap<>();
    static final Map<String, Prescription> prescriptions = new LinkedHashMap<>();
    static final List<Diagnosis> diagnoses = new ArrayList<>();
    static final Set<String> seenTimestamps = new HashSet<>();
    private static int nextPerson = 10001, nextFavourite = 1, nextPrescription = 1;

    // ---- answers ----

    static Map<String, Object> ok(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", "ok");
        for (int i = 0; i + 1 < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    static Map<String, Object> error(int errno) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", "error");
        m.put("errno", errno);
        m.put("msg", switch (errno) {
            case 1 -> "手机号不合法";
            case 2 -> "参数缺失或不合法";
            case 3 -> "验证码短信发送失败";
            case 4 -> "操作频繁，请稍后重试";
            case 5 -> "未知操作";
            case 6 -> "已是最新版本";
            case 11 -> "用户未注册";
            case 12 -> "用户密码错误";
            case 13 -> "验证码错误";
            case 14 -> "验证码超时";
            case 15 -> "成员不存在";
            case 16 -> "收藏不存在";
            case 21 -> "处方中没有药材";
            default -> "错误";
        });
        return m;
    }

    // ---- /tcm/?op=... ----

    static synchronized Map<String, Object> op(Map<String, String> p) {
        String op = p.getOrDefault("op", "");
        return switch (op) {
            case "zyb_get_authcode" -> getAuthCode(p);
            case "zyb_login_code" -> loginCode(p);
            case "zyb_login_sec" -> loginPassword(p);
            case "zyb_ck_regist" -> checkRegistered(p);
            case "zyb_mod_sec" -> setPassword(p);
            case "zyb_show_userinfo" -> showUsers(p);
            case "zyb_show_mainuser" -> showMainUser(p);
            case "zyb_mod_userinfo" -> modifyPerson(p);
            case "zyb_add_assist" -> addMember(p);
            case "zyb_favou_add" -> addFavourite(p);
            case "zyb_favou_del" -> deleteFavourite(p);
            case "zyb_main_tag" -> tags(p, Data.symptomTags);
            case "zyb_disease_tag" -> tags(p, Data.diseaseTags);
            case "match" -> match(p);
            default -> error(5);
        };
    }

    private static boolean isPhone(String s) {
        return s != null && s.matches("\\d{11}");
    }

    private static Map<String, Object> getAuthCode(Map<String, String> p) {
        String phone = p.get("uid");
        if (!isPhone(phone)) return error(1);
        long now = System.currentTimeMillis();
        Deque<Long> times = codeTimes.computeIfAbsent(phone, k -> new ArrayDeque<>());
        while (!times.isEmpty() && now - times.peekFirst() > 60_000) times.removeFirst();
        if (times.size() >= CODES_PER_MINUTE) return error(4);
        int length = 4 + RANDOM.nextInt(3);
        StringBuilder code = new StringBuilder().append(1 + RANDOM.nextInt(9));
        while (code.length() < length) code.append(RANDOM.nextInt(10));
        try {
            // The SMS stand-in: the message goes to the outbox file instead of a phone.
            Files.writeString(smsOutbox, phone + " " + code + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            Backend.log("SMS stand-in failed: " + e);
            return error(3);
        }
        Backend.log("SMS to " + phone + ": " + code);
        codes.put(phone, new Code(code.toString(), now));
        times.addLast(now);
        return ok();
    }

    /** 0 when code is the phone's current, unexpired code, else errno 13 or 14. */
    private static int checkCode(String phone, String code) {
        Code c = codes.get(phone);
        if (c == null || code == null || !c.code().equals(code.strip())) return 13;
        if (System.currentTimeMillis() - c.sent() > CODE_TTL_MS) return 14;
        return 0;
    }

    private static User newUser(String phone) {
        Person main = new Person(String.valueOf(nextPerson++), phone, true);
        persons.put(main.id, main);
        User u = new User(phone, main.id);
        users.put(phone, u);
        Backend.log("new user " + phone + ", main person " + main.id);
        return u;
    }

    /** Log in (or register on first use) with an SMS code. The code stays valid, for zyb_mod_sec. */
    private static Map<String, Object> loginCode(Map<String, String> p) {
        String phone = p.get("uid");
        if (!isPhone(phone)) return error(1);
        int e = checkCode(phone, p.get("auth_code"));
        if (e != 0) return error(e);
        User u = users.get(phone);
        boolean first = u == null;
        if (first) u = newUser(phone);
        return ok("uid", u.uid, "person_id", u.mainId, "first", first ? "1" : "0");
    }

    private static Map<String, Object> loginPassword(Map<String, String> p) {
        String phone = p.get("uid");
        if (!isPhone(phone)) return error(1);
        String sec = p.get("auth_sec");
        if (sec == null || sec.isEmpty()) return error(2);
        User u = users.get(phone);
        if (u == null) return error(11);
        if (u.password.isEmpty() || !u.password.equalsIgnoreCase(sec)) return error(12);
        return ok("uid", u.uid, "person_id", u.mainId);
    }

    private static Map<String, Object> checkRegistered(Map<String, String> p) {
        String phone = p.get("uid");
        if (!isPhone(phone)) return error(1);
        return ok("regist", users.containsKey(phone) ? "1" : "0");
    }

    /** Set (or reset) the password with an SMS code; uses the code up. */
    private static Map<String, Object> setPassword(Map<String, String> p) {
        String phone = p.get("uid");
        if (!isPhone(phone)) return error(1);
        String sec = p.get("auth_sec");
        if (sec == null || !sec.matches("[0-9a-fA-F]{32}")) return error(2);
        int e = checkCode(phone, p.get("auth_code"));
        if (e != 0) return error(e);
        codes.remove(phone);
        User u = users.get(phone);
        if (u == null) u = newUser(phone);
        u.password = sec.toLowerCase();
        return ok("uid", u.uid, "person_id", u.mainId);
    }

    static Map<String, Object> personJson(Person x) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("person_id", x.id);
        m.put("is_main", x.main ? "1" : "0");
        m.put("nick_name", x.nick);
        m.put("head_url", x.head);
        m.put("sex", x.sex);
        m.put("birthday", x.birthday);
        m.put("age", ageOf(x));
        m.put("constitution", x.constitution);
        m.put("constitution_name", x.constitutionName);
        m.put("constitution_info", x.constitutionInfo);
        m.put("constitution_time", x.constitutionTime);
        return m;
    }

    /** Whole years since the birthday when there is one, else the age as last sent. */
    static String ageOf(Person x) {
        LocalDate birth = parseBirthday(x.birthday);
        if (birth == null) return x.age;
        return String.valueOf(Math.max(0, Period.between(birth, LocalDate.now()).getYears()));
    }

    /** "yyyy.m.d" (the app's format) to a date; null when empty or malformed. */
    static LocalDate parseBirthday(String s) {
        if (s == null || !s.matches("\\d{4}\\.\\d{1,2}\\.\\d{1,2}")) return null;
        String[] f = s.split("\\.");
        try {
            return LocalDate.of(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The user's people, main person first, then the members in the order they were added. */
    static List<Person> people(User u) {
        List<Person> list = new ArrayList<>();
        list.add(persons.get(u.mainId));
        for (String id : u.members) list.add(persons.get(id));
        return list;
    }

    private static Map<String, Object> showUsers(Map<String, String> p) {
        User u = users.get(p.getOrDefault("uid", ""));
        if (u == null) return error(11);
        List<Object> content = new ArrayList<>();
        for (Person x : people(u)) content.add(personJson(x));
        return ok("content", content);
    }

    private static Map<String, Object> showMainUser(Map<String, String> p) {
        User u = users.get(p.getOrDefault("uid", ""));
        if (u == null) return error(11);
        return ok("content", personJson(persons.get(u.mainId)));
    }

    /** Checks the "info" JSON of zyb_mod_userinfo / zyb_add_assist; null when malformed. */
    private static Map<String, Object> readInfo(String text) {
        if (text == null) return null;
        Object o;
        try {
            o = Json.parse(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (!(o instanceof Map)) return null;
        @SuppressWarnings("unchecked") Map<String, Object> info = (Map<String, Object>) o;
        String sex = str(info.get("sex"));
        if (!sex.isEmpty() && !sex.equals("0") && !sex.equals("1")) return null;
        String birthday = str(info.get("birthday"));
        if (!birthday.isEmpty()) {
            LocalDate d = parseBirthday(birthday);
            if (d == null || d.isAfter(LocalDate.now())) return null;
        }
        return info;
    }

    private static String str(Object o) {
        if (o == null) return "";
        if (o instanceof Double d && d == Math.rint(d)) return String.valueOf(d.longValue());
        return o.toString().strip();
    }

    private static void apply(Person x, Map<String, Object> info) {
        if (info.containsKey("nick_name")) x.nick = str(info.get("nick_name"));
        if (info.containsKey("head_url")) x.head = str(info.get("head_url"));
        if (info.containsKey("sex")) x.sex = str(info.get("sex"));
        if (info.containsKey("birthday")) x.birthday = str(info.get("birthday"));
        if (info.containsKey("age")) x.age = str(info.get("age"));
    }

    private static Map<String, Object> modifyPerson(Map<String, String> p) {
        User u = users.get(p.getOrDefault("uid", ""));
        if (u == null) return error(11);
        Person x = persons.get(p.getOrDefault("person_id", ""));
        if (x == null || !x.uid.equals(u.uid)) return error(15);
        Map<String, Object> info = readInfo(p.get("info"));
        if (info == null) return error(2);
        apply(x, info);
        return ok();
    }

    private static Map<String, Object> addMember(Map<String, String> p) {
        User u = users.get(p.getOrDefault("uid", ""));
        if (u == null) return error(11);
        Map<String, Object> info = readInfo(p.get("info"));
        if (info == null) return error(2);
        Person x = new Person(String.valueOf(nextPerson++), u.uid, false);
        apply(x, info);
        persons.put(x.id, x);
        u.members.add(x.id);
        return ok("person_id", x.id);
    }

    /** The favourite id of this user's item, or null. */
    static String favouriteOf(String uid, String type, String item) {
        for (Favourite f : favourites.values()) {
            if (f.uid().equals(uid) && f.type().equals(type) && f.item().equals(item)) return f.id();
        }
        return null;
    }

    private static Map<String, Object> addFavourite(Map<String, String> p) {
        User u = users.get(p.getOrDefault("uid", ""));
        if (u == null) return error(11);
        String item = p.getOrDefault("id", "").strip();
        String type = p.getOrDefault("type", "").strip();
        if (item.isEmpty() || item.equals("null")) return error(2);
        String id = favouriteOf(u.uid, type, item);
        if (id == null) {
            id = String.valueOf(nextFavourite++);
            favourites.put(id, new Favourite(id, u.uid, type, item, System.currentTimeMillis()));
        }
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("id", id);
        return ok("content", content);
    }

    private static Map<String, Object> deleteFavourite(Map<String, String> p) {
        User u = users.get(p.getOrDefault("uid", ""));
        if (u == null) return error(11);
        Favourite f = favourites.get(p.getOrDefault("id", ""));
        if (f == null || !f.uid().equals(u.uid)) return error(16);
        favourites.remove(f.id());
        return ok();
    }

    /** Sub-symptom tag groups and tongue options for {"name","age","sex"}; none known: empty. */
    private static Map<String, Object> tags(Map<String, String> p, Map<String, Data.TagEntry> table) {
        Object q;
        try {
            q = Json.parse(p.getOrDefault("query", ""));
        } catch (IllegalArgumentException e) {
            return error(2);
        }
        if (!(q instanceof Map<?, ?> query)) return error(2);
        String name = str(query.get("name"));
        String sex = str(query.get("sex"));
        Data.TagEntry entry = table.get(name);
        if (entry == null) {
            // "偏头痛" still finds "头痛": the longest listed name inside the asked one.
            String best = null;
            for (String key : table.keySet()) {
                if (!name.isEmpty() && name.contains(key) && (best == null || key.length() > best.length())) best = key;
            }
            if (best != null) entry = table.get(best);
        }
        List<Object> groups = new ArrayList<>();
        Map<String, Object> tongue = new LinkedHashMap<>();
        if (entry != null) {
            for (List<Data.Tag> group : entry.groups) {
                List<Object> g = new ArrayList<>();
                for (Data.Tag t : group) {
                    if (t.sex().isEmpty() || t.sex().equals(sex)) g.add(Map.of("names", t.name()));
                }
                if (!g.isEmpty()) groups.add(g);
            }
            tongue.putAll(entry.tongue);
        }
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("name", name);
        content.put("tags", groups);
        content.put("tongue", tongue);
        return ok("content", content);
    }

    /** op=match: stores the posted prescription h1=..&w1=..&h2=.. (weights in grams). */
    private static Map<String, Object> match(Map<String, String> p) {
        TreeMap<Integer, String[]> herbs = new TreeMap<>();
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!e.getKey().matches("h\\d{1,4}")) continue;
            String name = e.getValue().strip();
            if (name.isEmpty()) continue;
            int n = Integer.parseInt(e.getKey().substring(1));
            String weight = p.getOrDefault("w" + n, "0").strip();
            if (!weight.matches("\\d{1,5}")) weight = "0";
            herbs.put(n, new String[] {name, String.valueOf(Integer.parseInt(weight))});
        }
        if (herbs.isEmpty()) return error(21);
        String id = String.valueOf(nextPrescription++);
        String uid = p.getOrDefault("uid", "");
        prescriptions.put(id, new Prescription(id, uid, new ArrayList<>(herbs.values()), System.currentTimeMillis()));
        Backend.log("prescription " + id + " of " + uid + ": " + herbs.size() + " herbs");
        return ok("match_id", id);
    }

    // ---- /tcm_sugg ----

    static Map<String, Object> suggest(Map<String, String> p) {
        List<Data.Entry> list = switch (p.getOrDefault("reqtype", "")) {
            case "zyb_disease_suggestion" -> Data.diseases;
            case "zyb_drug_suggestion" -> Data.drugs;
            case "zyb_doctor_suggestion" -> Data.doctors;
            case "shifang_suggestion" -> Data.herbs;
            default -> null;
        };
        if (list == null) return error(5);
        int num = 10;
        try {
            num = Math.max(1, Math.min(50, Integer.parseInt(p.getOrDefault("num", "10").strip())));
        } catch (NumberFormatException ignored) {
            // keep 10
        }
        String q = p.getOrDefault("querystr", "").strip();
        List<Object> content = new ArrayList<>();
        if (!q.isEmpty()) {
            // names starting with the query first, then the others containing it, in list order
            List<Data.Entry> hits = new ArrayList<>();
            for (Data.Entry e : list) if (e.name().startsWith(q)) hits.add(e);
            for (Data.Entry e : list) if (!e.name().startsWith(q) && e.name().contains(q)) hits.add(e);
            for (Data.Entry e : hits.subList(0, Math.min(num, hits.size()))) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("keyword", e.name());
                m.put("type", e.type());
                content.add(m);
            }
        }
        return ok("content", content);
    }

    // ---- constitution test ----

    /** Works the answers "s1,s2,..." (1..5, one per question) out; null when they don't fit. */
    static Result assess(String answer) {
        if (answer == null) return null;
        String[] parts = answer.split(",");
        int n = Data.questionConstitution.length;
        if (parts.length != n) return null;
        int k = Data.constitutions.size();
        double[] sum = new double[k];
        int[] count = new int[k];
        int[] scores = new int[n];
        for (int i = 0; i < n; i++) {
            int s;
            try {
                s = Integer.parseInt(parts[i].strip());
            } catch (NumberFormatException e) {
                return null;
            }
            if (s < 1 || s > 5) return null;
            scores[i] = s;
            int c = Data.questionConstitution[i];
            sum[c] += Data.questionReversed[i] ? 6 - s : s;
            count[c]++;
        }
        double[] means = new double[k];
        int best = 0;
        for (int c = 0; c < k; c++) {
            means[c] = count[c] == 0 ? 0 : sum[c] / count[c];
            if (means[c] > means[best]) best = c;
        }
        StringBuilder normal = new StringBuilder();
        for (int s : scores) normal.append(normal.length() == 0 ? "" : ",").append(s);
        return new Result(normal.toString(), best, means, System.currentTimeMillis());
    }

    /** Records a test result on the person, once per page timestamp. */
    static void storeResult(Person x, Result r, String timestamp) {
        if (timestamp != null && !timestamp.isEmpty() && !seenTimestamps.add("c|" + x.id + "|" + timestamp)) return;
        Data.Constitution c = Data.constitutions.get(r.best());
        x.constitution = r.answer();
        x.constitutionName = c.name();
        x.constitutionInfo = c.info();
        x.constitutionTime = r.time();
        x.results.add(r);
        Backend.log("constitution of person " + x.id + ": " + c.name());
    }

    /** The person with this id when it belongs to uid, else null. */
    static Person personOf(String uid, String id) {
        Person x = persons.get(id == null ? "" : id);
        return x != null && x.uid.equals(uid) ? x : null;
    }

    static void storeDiagnosis(String uid, String personId, String query, int imageBytes, String timestamp) {
        if (timestamp != null && !timestamp.isEmpty() && !seenTimestamps.add("d|" + uid + "|" + timestamp)) return;
        diagnoses.add(new Diagnosis(uid, personId, query, imageBytes, System.currentTimeMillis()));
    }
}
