/*
 * Part of the replacement for the app's backend (stubs/backend), for local runs and tests: the pages
 * the app's WebViews open. Every page is plain HTML that names the page (title and path) and lists
 * its parameters; the pages below also do their part of the work:
 *   /zhongyibang/constitution          works the test answers out (table in data/), and stores the
 *                                      result on the person unless from=history; a stored
 *                                      result calls the bridge's action('update')
 *   /zhongyibang/constitution/history  that person's results (by id alone when no uid comes)
 *   /zhongyibang/autognosis            the self-diagnosis query (GET, or POST with the tongue JPEG),
 *                                      recorded for the uid; .../autognosis/history lists them
 *   /shifang/prescription.php?id=      a stored prescription, ranked against classic formulas;
 *   /zhongyibang/match/history         the uid's prescriptions
 *   /zhongyibang/favorite              the uid's favourites
 *   /zhongyibang/medicine, .../label   medicine search and list; /zhongyibang/doctor/find doctors
 *   /zhongyibang/food                  diet advice for the member's constitution
 *   /zhongyibang/feedback              a form; a POST with "content" is logged
 * Pages with an item call the app's JSInvoker bridge (action collect / share, editPrescription) when
 * a browser runs them, and list pages define window.toggleShow for the app's edit button.
 */
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Pages {
    private Pages() {}

    static final Map<String, String> TITLES = new LinkedHashMap<>();
    static {
        TITLES.put("/zhongyibang/food", "饮食推荐");
        TITLES.put("/zhongyibang/constitution", "体质测试结果");
        TITLES.put("/zhongyibang/constitution/history", "体质测试记录");
        TITLES.put("/zhongyibang/autognosis", "自诊结果");
        TITLES.put("/zhongyibang/autognosis/history", "自诊记录");
        TITLES.put("/zhongyibang/autognosis/disease", "疾病详情");
        TITLES.put("/zhongyibang/match/history", "识方记录");
        TITLES.put("/shifang/prescription.php", "处方报告");
        TITLES.put("/zhongyibang/favorite", "我的收藏");
        TITLES.put("/zhongyibang/feedback", "意见反馈");
        TITLES.put("/zhongyibang/medicine", "药品搜索");
        TITLES.put("/zhongyibang/medicine/label", "药品库");
        TITLES.put("/zhongyibang/doctor/find", "找医生");
    }

    static final String SHARE_IMAGE = "http://img.cdn.example/app/zyb_80.png";

    static String render(Backend.Req r) {
        synchronized (Store.class) {
            String path = r.path.endsWith("/") && r.path.length() > 1 ? r.path.substring(0, r.path.length() - 1) : r.path;
            String title = TITLES.getOrDefault(path, "页面 " + r.path);
            StringBuilder content = new StringBuilder();
            StringBuilder script = new StringBuilder();
            switch (path) {
                case "/zhongyibang/constitution" -> constitution(r, content, script);
                case "/zhongyibang/constitution/history" -> constitutionHistory(r, content, script);
                case "/zhongyibang/autognosis" -> diagnosis(r, content);
                case "/zhongyibang/autognosis/history" -> diagnosisHistory(r, content, script);
                case "/shifang/prescription.php" -> prescription(r, content, script);
                case "/zhongyibang/match/history" -> prescriptionHistory(r, content, script);
                case "/zhongyibang/favorite" -> favourites(r, content, script);
                case "/zhongyibang/medicine" -> search(r, Data.drugs, "medicine", content, script);
                case "/zhongyibang/medicine/label" -> medicineLabels(r, content);
                case "/zhongyibang/doctor/find" -> search(r, Data.doctors, "doctor", content, script);
                case "/zhongyibang/food" -> food(r, content);
                case "/zhongyibang/feedback" -> feedback(r, content);
                default -> { }
            }
            StringBuilder html = new StringBuilder();
            html.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">")
                .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
                .append("<title>").append(esc(title)).append("</title>")
                .append("<style>body{font-family:sans-serif;margin:12px}table{border-collapse:collapse}")
                .append("td,th{border:1px solid #ccc;padding:2px 6px;text-align:left}.del{display:none}")
                .append("body.editing .del{display:inline}.error{color:#b00}</style></head>\n<body>\n")
                .append("<h1>").append(esc(title)).append("</h1>\n")
                .append("<p class=\"page\">页面 <code>").append(esc(r.path)).append("</code> (")
                .append(esc(r.method)).append(' ').append(esc(r.host)).append(")</p>\n")
                .append("<table class=\"params\"><tr><th>参数</th><th>值</th></tr>\n");
            for (Map.Entry<String, String> e : r.params.entrySet()) {
                html.append("<tr><td>").append(esc(e.getKey())).append("</td><td>").append(esc(e.getValue()))
                    .append("</td></tr>\n");
            }
            html.append("</table>\n");
            if (r.method.equals("POST")) {
                html.append("<p class=\"body\">POST 正文 ").append(r.body.length).append(" 字节 (")
                    .append(esc(r.contentType)).append(")</p>\n");
            }
            html.append("<div class=\"content\">\n").append(content).append("</div>\n");
            if (script.length() > 0) {
                html.append("<script>\n").append(script.toString().replace("</", "<\\/")).append("</script>\n");
            }
            html.append("</body></html>\n");
            return html.toString();
        }
    }

    // ---- helpers ----

    static String esc(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '&' -> sb.append("&amp;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
    }

    static String url(String s) {
        return java.net.URLEncoder.encode(s, java.nio.charset.StandardCharsets.UTF_8);
    }

    private static String name(Store.Person x) {
        return x.nick.isEmpty() ? "成员" + x.id : x.nick;
    }

    private static void toggleScript(StringBuilder script) {
        script.append("window.toggleShow=function(){var b=document.body;")
              .append("b.className=(b.className=='editing')?'':'editing';};\n");
    }

    private static void shareScript(StringBuilder script, String title, String text) {
        Map<String, Object> share = new LinkedHashMap<>();
        share.put("title", title);
        share.put("content", text);
        share.put("imgUrl", SHARE_IMAGE);
        script.append("if(window.JSInvoker){JSInvoker.action('share',").append(Json.quote(Json.write(share)))
              .append(");}\n");
    }

    // ---- constitution ----

    private static void constitution(Backend.Req r, StringBuilder out, StringBuilder script) {
        Store.Result res = Store.assess(r.params.get("answer"));
        if (res == null) {
            out.append("<p class=\"error\">答案无效：需要 ").append(Data.questionConstitution.length)
               .append(" 个 1 到 5 的分数，以逗号分隔。</p>\n");
            return;
        }
        Data.Constitution best = Data.constitutions.get(res.best());
        out.append("<h2 class=\"result\">").append(esc(best.name())).append("质</h2>\n<p class=\"info\">")
           .append(esc(best.info())).append("</p>\n<table class=\"scores\"><tr><th>体质</th><th>平均分</th><th>转化分</th></tr>\n");
        for (int c = 0; c < Data.constitutions.size(); c++) {
            double mean = res.means()[c];
            out.append("<tr><td>").append(esc(Data.constitutions.get(c).name())).append("质</td><td>")
               .append(String.format("%.2f", mean)).append("</td><td>")
               .append(Math.round((mean - 1) / 4 * 100)).append("</td></tr>\n");
        }
        out.append("</table>\n");
        Store.Person x = Store.personOf(r.params.getOrDefault("uid", ""), r.params.get("id"));
        if ("history".equals(r.params.get("from"))) {
            out.append("<p class=\"saved\">历史结果</p>\n");
        } else if (x != null) {
            Store.storeResult(x, res, r.params.get("timestamp"));
            out.append("<p class=\"saved\">已记入 ").append(esc(name(x))).append(" 的档案</p>\n");
            script.append("if(window.JSInvoker){JSInvoker.action('update');}\n");
        } else {
            out.append("<p class=\"saved\">未登录或成员不符，结果未保存</p>\n");
        }
        shareScript(script, "我的体质是" + best.name() + "质", best.info());
    }

    private static void constitutionHistory(Backend.Req r, StringBuilder out, StringBuilder script) {
        String uid = r.params.getOrDefault("uid", "");
        // the app sends only the person's id here; person ids are unique in the store
        Store.Person x = uid.isEmpty() ? Store.persons.get(r.params.getOrDefault("id", ""))
                : Store.personOf(uid, r.params.get("id"));
        if (x == null) {
            out.append("<p class=\"error\">没有这个成员</p>\n");
            return;
        }
        out.append("<h2>").append(esc(name(x))).append("</h2>\n<ul class=\"list\">\n");
        for (int i = x.results.size() - 1; i >= 0; i--) {
            Store.Result res = x.results.get(i);
            String link = "/zhongyibang/constitution?from=history&answer=" + url(res.answer()) + "&uid=" + url(uid)
                    + "&id=" + url(x.id);
            out.append("<li><a href=\"").append(esc(link)).append("\">").append(time(res.time())).append(' ')
               .append(esc(Data.constitutions.get(res.best()).name())).append("质</a></li>\n");
        }
        out.append("</ul>\n");
        if (x.results.isEmpty()) out.append("<p class=\"empty\">还没有测试记录</p>\n");
        toggleScript(script);
    }

    // ---- self-diagnosis ----

    private static void diagnosis(Backend.Req r, StringBuilder out) {
        String query = r.params.getOrDefault("query", "");
        Object q;
        try {
            q = Json.parse(query);
        } catch (IllegalArgumentException e) {
            q = null;
        }
        if (!(q instanceof Map<?, ?> m)) {
            out.append("<p class=\"error\">查询无效</p>\n");
            return;
        }
        boolean binary = "binary".equals(r.params.get("content_type"));
        int imageBytes = binary ? r.body.length : 0;
        Store.storeDiagnosis(r.params.getOrDefault("uid", ""), r.params.getOrDefault("id", ""), query, imageBytes,
                r.params.get("timestamp"));
        String sex = String.valueOf(m.get("sex"));
        out.append("<table class=\"query\">\n");
        row(out, "性别", sex.equals("0") ? "男" : sex.equals("1") ? "女" : "");
        row(out, "年龄", str(m.get("age")));
        row(out, "疾病", str(m.get("disease")));
        row(out, "症状", str(m.get("symptom")));
        List<String> tags = new ArrayList<>();
        if (m.get("tags") instanceof List<?> list) {
            for (Object t : list) if (t instanceof Map<?, ?> tm) tags.add(str(tm.get("name")));
        }
        row(out, "伴随症状", String.join("、", tags));
        List<String> tongue = new ArrayList<>();
        if (m.get("tongue") instanceof Map<?, ?> tm) {
            for (Map.Entry<?, ?> e : tm.entrySet()) tongue.add(e.getKey() + "：" + e.getValue());
        }
        row(out, "舌象", String.join("；", tongue));
        row(out, "舌象照片", binary ? imageBytes + " 字节 JPEG" : "无");
        out.append("</table>\n");
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    private static void row(StringBuilder out, String key, String value) {
        out.append("<tr><th>").append(esc(key)).append("</th><td>").append(esc(value)).append("</td></tr>\n");
    }

    private static void diagnosisHistory(Backend.Req r, StringBuilder out, StringBuilder script) {
        String uid = r.params.getOrDefault("uid", "");
        out.append("<ul class=\"list\">\n");
        int n = 0;
        for (int i = Store.diagnoses.size() - 1; i >= 0; i--) {
            Store.Diagnosis d = Store.diagnoses.get(i);
            if (!d.uid().equals(uid)) continue;
            n++;
            String what = d.query();
            try {
                if (Json.parse(d.query()) instanceof Map<?, ?> m) {
                    what = str(m.get("symptom")) + (str(m.get("disease")).isEmpty() ? "" : " " + str(m.get("disease")));
                }
            } catch (IllegalArgumentException ignored) {
                // show the raw query
            }
            String link = "/zhongyibang/autognosis?query=" + url(d.query()) + "&uid=" + url(uid) + "&id=" + url(d.personId());
            out.append("<li><a href=\"").append(esc(link)).append("\">").append(time(d.time())).append(' ')
               .append(esc(what)).append("</a></li>\n");
        }
        out.append("</ul>\n");
        if (n == 0) out.append("<p class=\"empty\">还没有自诊记录</p>\n");
        toggleScript(script);
    }

    // ---- prescriptions ----

    private static void prescription(Backend.Req r, StringBuilder out, StringBuilder script) {
        Store.Prescription pr = Store.prescriptions.get(r.params.getOrDefault("id", ""));
        if (pr == null) {
            out.append("<p class=\"error\">没有这个处方</p>\n");
            return;
        }
        List<String> names = new ArrayList<>();
        out.append("<table class=\"herbs\"><tr><th>药材</th><th>用量</th></tr>\n");
        for (String[] h : pr.herbs()) {
            names.add(h[0]);
            boolean known = Data.herbs.stream().anyMatch(e -> e.name().equals(h[0]));
            out.append("<tr><td>").append(esc(h[0])).append(known ? "" : "（不在药材库中）").append("</td><td>")
               .append(h[1].equals("0") ? "未填" : h[1] + "g").append("</td></tr>\n");
        }
        out.append("</table>\n");
        // rank the classic formulas by shared herbs over all herbs of both (Jaccard)
        record Hit(Data.Formula f, int shared, double score) {}
        List<Hit> hits = new ArrayList<>();
        for (Data.Formula f : Data.formulas) {
            int shared = (int) f.herbs().stream().filter(names::contains).count();
            if (shared == 0) continue;
            long union = names.stream().distinct().count() + f.herbs().size() - shared;
            hits.add(new Hit(f, shared, (double) shared / union));
        }
        hits.sort(Comparator.comparingDouble(Hit::score).reversed());
        if (hits.isEmpty()) {
            out.append("<p class=\"match\">没有找到相近的经典方剂</p>\n");
        } else {
            out.append("<h2>相近的经典方剂</h2>\n<ol class=\"match\">\n");
            for (Hit h : hits.subList(0, Math.min(3, hits.size()))) {
                out.append("<li>").append(esc(h.f().name())).append("（").append(esc(h.f().use())).append("）：相同药材 ")
                   .append(h.shared()).append(" 味，相似度 ").append(Math.round(h.score() * 100)).append("%</li>\n");
            }
            out.append("</ol>\n");
        }
        List<Object> herbs = new ArrayList<>();
        for (String[] h : pr.herbs()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("herb", h[0]);
            m.put("weight", h[1]);
            herbs.add(m);
        }
        out.append("<p><a href=\"javascript:editPrescription()\">修改处方</a></p>\n");
        script.append("function editPrescription(){if(window.JSInvoker){JSInvoker.editPrescription(")
              .append(Json.quote(Json.write(herbs))).append(");}}\n");
        shareScript(script, "处方报告", String.join("、", names));
    }

    private static void prescriptionHistory(Backend.Req r, StringBuilder out, StringBuilder script) {
        String uid = r.params.getOrDefault("uid", "");
        out.append("<ul class=\"list\">\n");
        int n = 0;
        List<Store.Prescription> all = new ArrayList<>(Store.prescriptions.values());
        for (int i = all.size() - 1; i >= 0; i--) {
            Store.Prescription pr = all.get(i);
            if (!pr.uid().equals(uid)) continue;
            n++;
            List<String> names = new ArrayList<>();
            for (String[] h : pr.herbs()) names.add(h[0]);
            out.append("<li><a href=\"/shifang/prescription.php?id=").append(esc(pr.id())).append("&amp;uid=")
               .append(esc(url(uid))).append("\">").append(time(pr.time())).append(' ')
               .append(esc(String.join("、", names))).append("</a></li>\n");
        }
        out.append("</ul>\n");
        if (n == 0) out.append("<p class=\"empty\">还没有识方记录</p>\n");
        toggleScript(script);
    }

    // ---- favourites, search, food, feedback ----

    private static void favourites(Backend.Req r, StringBuilder out, StringBuilder script) {
        String uid = r.params.getOrDefault("uid", "");
        out.append("<ul class=\"list\">\n");
        int n = 0;
        for (Store.Favourite f : Store.favourites.values()) {
            if (!f.uid().equals(uid)) continue;
            n++;
            out.append("<li data-id=\"").append(esc(f.id())).append("\">").append(time(f.time())).append(' ')
               .append(esc(f.type())).append('：').append(esc(f.item()))
               .append(" <span class=\"del\">[删除]</span></li>\n");
        }
        out.append("</ul>\n");
        if (n == 0) out.append("<p class=\"empty\">还没有收藏</p>\n");
        toggleScript(script);
    }

    private static void search(Backend.Req r, List<Data.Entry> list, String type, StringBuilder out,
                               StringBuilder script) {
        String q = r.params.getOrDefault("query", "").strip();
        if (r.params.containsKey("gps")) out.append("<p class=\"gps\">位置 ").append(esc(r.params.get("gps"))).append("</p>\n");
        if (q.isEmpty()) {
            out.append("<p class=\"empty\">请输入要找的内容</p>\n");
            return;
        }
        out.append("<ul class=\"list\">\n");
        Data.Entry exact = null;
        int n = 0;
        for (Data.Entry e : list) {
            if (!e.name().contains(q)) continue;
            n++;
            if (e.name().equals(q)) exact = e;
            out.append("<li>").append(esc(e.name())).append("（").append(esc(e.type())).append("）</li>\n");
        }
        out.append("</ul>\n");
        if (n == 0) out.append("<p class=\"empty\">没有找到“").append(esc(q)).append("”</p>\n");
        if (exact != null) {
            String fav = Store.favouriteOf(r.params.getOrDefault("uid", ""), type, exact.name());
            Map<String, Object> collect = new LinkedHashMap<>();
            collect.put("id", exact.name());
            collect.put("type", type);
            collect.put("collectId", fav == null ? "0" : fav);
            script.append("if(window.JSInvoker){JSInvoker.action('collect',").append(Json.quote(Json.write(collect)))
                  .append(");}\n");
            shareScript(script, exact.name(), exact.type());
        }
    }

    private static void medicineLabels(Backend.Req r, StringBuilder out) {
        Map<String, List<String>> byType = new LinkedHashMap<>();
        for (Data.Entry e : Data.drugs) byType.computeIfAbsent(e.type(), k -> new ArrayList<>()).add(e.name());
        for (Map.Entry<String, List<String>> t : byType.entrySet()) {
            out.append("<h2>").append(esc(t.getKey())).append("</h2>\n<p class=\"labels\">");
            for (String name : t.getValue()) {
                out.append("<a href=\"/zhongyibang/medicine?query=").append(esc(url(name))).append("&amp;uid=")
                   .append(esc(url(r.params.getOrDefault("uid", "")))).append("\">").append(esc(name)).append("</a> ");
            }
            out.append("</p>\n");
        }
    }

    private static void food(Backend.Req r, StringBuilder out) {
        Store.Person x = Store.personOf(r.params.getOrDefault("uid", ""), r.params.get("id"));
        Data.Constitution c = Data.constitutions.get(0);
        if (x == null) {
            out.append("<p class=\"who\">通用推荐</p>\n");
        } else {
            out.append("<p class=\"who\">为").append(esc(name(x))).append("挑选</p>\n");
            int i = Data.constitutionIndex(x.constitutionName);
            if (i >= 0) c = Data.constitutions.get(i);
            else out.append("<p class=\"hint\">尚未做体质测试，先按平和质推荐</p>\n");
        }
        out.append("<h2 class=\"result\">").append(esc(c.name())).append("质</h2>\n<p class=\"diet\">")
           .append(esc(c.diet())).append("</p>\n");
    }

    private static void feedback(Backend.Req r, StringBuilder out) {
        String text = r.params.get("content");
        if (r.method.equals("POST") && text != null && !text.isBlank()) {
            Backend.log("feedback: " + text.strip());
            out.append("<p class=\"done\">已收到您的反馈，谢谢！</p>\n");
        }
        out.append("<form method=\"post\"><textarea name=\"content\" rows=\"5\" cols=\"30\"></textarea><br>")
           .append("<input type=\"submit\" value=\"提交\"></form>\n");
    }
}
