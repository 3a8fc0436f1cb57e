/*
 * Part of the replacement for the app's backend (stubs/backend), for local runs and tests: the small
 * plain-text data files in stubs/backend/data/, read once at start (update.properties and
 * symptom.txt are read on each request instead, so they can be changed while the server runs).
 * Each data file explains its own format in its header comment.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Data {
    private Data() {}

    static Path dir;

    /** A suggestion entry: name and type, as /tcm_sugg answers them. */
    record Entry(String name, String type) {}

    /** One group of tags; a tag with sex "0"/"1" is offered only to that sex, "" to all. */
    record Tag(String name, String sex) {}

    /** Tags and tongue options of one symptom or disease. */
    static final class TagEntry {
        final List<List<Tag>> groups = new ArrayList<>();
        final Map<String, List<String>> tongue = new LinkedHashMap<>();
    }

    record Constitution(String name, String info, String diet) {}

    record Formula(String name, List<String> herbs, String use) {}

    static List<Entry> diseases, drugs, doctors, herbs;
    static final Map<String, TagEntry> symptomTags = new LinkedHashMap<>();
    static final Map<String, TagEntry> diseaseTags = new LinkedHashMap<>();
    static final List<Constitution> constitutions = new ArrayList<>();
    /** Per question of the app's questionnaire: index into constitutions, and whether it is reversed. */
    static int[] questionConstitution;
    static boolean[] questionReversed;
    static final List<Formula> formulas = new ArrayList<>();

    /** The app's four tongue types (DataFactory.TONGUEMAPS keys). */
    static final List<String> TONGUE_TYPES = List.of("舌苔颜色", "舌体形态", "舌体颜色", "舌体干湿度");

    static void load(Path dataDir) throws IOException {
        dir = dataDir;
        diseases = entries("diseases.txt", "疾病");
        drugs = entries("drugs.txt", "药品");
        doctors = entries("doctors.txt", "医生");
        herbs = entries("herbs.txt", "中药");
        loadTags();
        for (String[] c : rows("constitutions.txt")) {
            constitutions.add(new Constitution(c[0], c.length > 1 ? c[1] : "", c.length > 2 ? c[2] : ""));
        }
        loadQuestions();
        for (String[] f : rows("formulas.txt")) {
            formulas.add(new Formula(f[0], List.of(f[1].split("、")), f.length > 2 ? f[2] : ""));
        }
    }

    /** Non-empty, non-comment lines, split at tabs. */
    static List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(dir.resolve(file), StandardCharsets.UTF_8)) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] cols = line.split("\t");
            for (int i = 0; i < cols.length; i++) cols[i] = cols[i].strip();
            rows.add(cols);
        }
        return rows;
    }

    private static List<Entry> entries(String file, String defaultType) throws IOException {
        List<Entry> list = new ArrayList<>();
        for (String[] r : rows(file)) list.add(new Entry(r[0], r.length > 1 ? r[1] : defaultType));
        return list;
    }

    private static void loadTags() throws IOException {
        TagEntry current = null;
        int lineNo = 0;
        for (String line : Files.readAllLines(dir.resolve("tags.txt"), StandardCharsets.UTF_8)) {
            lineNo++;
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[") && line.endsWith("]")) {
                String head = line.substring(1, line.length() - 1);
                int colon = head.indexOf(':');
                String kind = colon < 0 ? "" : head.substring(0, colon).strip();
                String name = colon < 0 ? "" : head.substring(colon + 1).strip();
                current = new TagEntry();
                if (kind.equals("symptom")) symptomTags.put(name, current);
                else if (kind.equals("disease")) diseaseTags.put(name, current);
                else throw new IOException("tags.txt:" + lineNo + ": unknown entry " + line);
            } else if (current == null) {
                throw new IOException("tags.txt:" + lineNo + ": line before the first entry");
            } else if (line.startsWith("tags:")) {
                List<Tag> group = new ArrayList<>();
                for (String t : splitList(line.substring(5))) {
                    String sex = "";
                    if (t.endsWith("(男)")) sex = "0";
                    if (t.endsWith("(女)")) sex = "1";
                    if (!sex.isEmpty()) t = t.substring(0, t.length() - 3);
                    group.add(new Tag(t, sex));
                }
                current.groups.add(group);
            } else if (line.startsWith("tongue ")) {
                int colon = line.indexOf(':');
                String type = line.substring(7, colon < 0 ? line.length() : colon).strip();
                if (!TONGUE_TYPES.contains(type) || colon < 0) {
                    throw new IOException("tags.txt:" + lineNo + ": unknown tongue type " + type);
                }
                current.tongue.put(type, splitList(line.substring(colon + 1)));
            } else {
                throw new IOException("tags.txt:" + lineNo + ": cannot read " + line);
            }
        }
    }

    private static List<String> splitList(String s) {
        List<String> list = new ArrayList<>();
        for (String part : s.split("[,，]")) if (!part.isBlank()) list.add(part.strip());
        return list;
    }

    private static void loadQuestions() throws IOException {
        List<Integer> cons = new ArrayList<>();
        List<Boolean> rev = new ArrayList<>();
        for (String line : Files.readAllLines(dir.resolve("constitution-questions.txt"), StandardCharsets.UTF_8)) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] cols = line.split("\\s+", 4);
            int index = Integer.parseInt(cols[0]);
            if (index != cons.size()) throw new IOException("constitution-questions.txt: question " + index + " out of order");
            int c = constitutionIndex(cols[1]);
            if (c < 0) throw new IOException("constitution-questions.txt: unknown constitution " + cols[1]);
            cons.add(c);
            rev.add(cols[2].equals("-"));
        }
        questionConstitution = cons.stream().mapToInt(Integer::intValue).toArray();
        questionReversed = new boolean[rev.size()];
        for (int i = 0; i < rev.size(); i++) questionReversed[i] = rev.get(i);
    }

    static int constitutionIndex(String name) {
        for (int i = 0; i < constitutions.size(); i++) if (constitutions.get(i).name().equals(name)) return i;
        return -1;
    }
}
