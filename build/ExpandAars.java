import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build helper run by exec-maven-plugin (single-file launcher): expands every AAR in a folder.
 * The classes of classes.jar and libs/*.jar go into one classes folder (the module's output), while
 * res/ (made readable to aapt 1, see {@link #forAapt}), assets/, AndroidManifest.xml and R.txt are
 * kept per AAR for the resource link.
 * Usage: java ExpandAars.java AAR_DIR CLASSES_OUT RES_OUT
 */
public class ExpandAars {
    private static final Pattern MACRO = Pattern.compile("(?s)<macro name=\"([^\"]+)\">(.*?)</macro>");
    private static final Pattern ID_REF = Pattern.compile("@\\+?id/([A-Za-z0-9_.]+)");
    private static final Pattern ID_DECLARED = Pattern.compile("<item (?:name=\"([^\"]+)\" type=\"id\"|type=\"id\" name=\"([^\"]+)\")|<id name=\"([^\"]+)\"");

    /** The attributes of the framework aapt links against (API 29), read off its framework-res.apk. */
    private static final Set<String> FRAMEWORK_ATTRS = new LinkedHashSet<>();

    public static void main(String[] args) throws IOException, InterruptedException {
        Path aarDir = Paths.get(args[0]);
        Path classesOut = Paths.get(args[1]);
        Path resOut = Paths.get(args[2]);
        Path stamp = classesOut.resolve(".expanded");
        List<Path> aars;
        try (Stream<Path> s = Files.list(aarDir)) {
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        if (Files.exists(stamp) && Files.readString(stamp).equals(names(aars))) {
            System.out.println("event=aars_up_to_date count=" + aars.size());
            return;
        }
        Process dump = new ProcessBuilder("aapt", "dump", "resources", "/usr/share/android-framework-res/framework-res.apk")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        for (Matcher m = Pattern.compile(" android:attr/([A-Za-z0-9_]+):").matcher(new String(dump.getInputStream().readAllBytes())); m.find(); ) {
            FRAMEWORK_ATTRS.add(m.group(1));
        }
        dump.waitFor();
        for (Path aar : aars) {
            Path keep = resOut.resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
            Map<String, String> xml = new LinkedHashMap<>();
            try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    String n = e.getName();
                    if (e.isDirectory() || n.matches("res/[^/]+-v([3-9]\\d|\\d{3})/.*")) {
                        continue; // aapt links against API 29's framework: newer qualifiers name attributes it lacks
                    } else if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        expandJar(zip, classesOut);
                    } else if (n.startsWith("res/") && n.endsWith(".xml")) {
                        xml.put(n, new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                    } else if (n.startsWith("res/") || n.startsWith("assets/")
                            || n.equals("AndroidManifest.xml") || n.equals("R.txt")) {
                        copy(zip, keep.resolve(n));
                    }
                }
            }
            for (Map.Entry<String, String> e : forAapt(xml).entrySet()) {
                Path target = keep.resolve(e.getKey());
                Files.createDirectories(target.getParent());
                Files.writeString(target, e.getValue());
            }
        }
        Files.createDirectories(classesOut);
        Files.writeString(stamp, names(aars));
        System.out.println("event=aars_expanded count=" + aars.size());
    }

    /**
     * Debian's aapt is aapt 1, which reads what aapt 2 wrote into an AAR only after these changes:
     * {@code <macro>}s are put in where they are used; ids are declared as {@code <item type="id">},
     * and every id a file names is declared (aapt 1 takes no forward reference); a fraction dimen is an
     * {@code <item type="dimen">}; an attribute stands once in a declare-styleable; a framework attribute
     * is given no format of its own, and one newer than the framework aapt links against is left out.
     */
    static Map<String, String> forAapt(Map<String, String> files) {
        Map<String, String> macros = new HashMap<>();
        Set<String> ids = new LinkedHashSet<>();
        Set<String> declared = new LinkedHashSet<>();
        for (Map.Entry<String, String> e : files.entrySet()) {
            for (Matcher m = MACRO.matcher(e.getValue()); m.find(); ) macros.put(m.group(1), m.group(2).trim());
            for (Matcher m = ID_REF.matcher(e.getValue()); m.find(); ) ids.add(m.group(1));
            if (e.getKey().startsWith("res/values")) {
                for (Matcher m = ID_DECLARED.matcher(e.getValue()); m.find(); ) {
                    declared.add(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3));
                }
            }
        }
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : files.entrySet()) {
            String xml = e.getValue();
            for (int depth = 0; depth < 4 && xml.contains("@macro/"); depth++) {
                Matcher use = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(xml);
                xml = use.replaceAll(m -> Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
            }
            if (e.getKey().startsWith("res/values")) {
                xml = MACRO.matcher(xml).replaceAll("");
                xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                xml = xml.replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"");
                xml = xml.replaceAll("<dimen name=\"([^\"]+)\">([0-9.]+%)</dimen>", "<item name=\"$1\" type=\"dimen\">$2</item>");
                xml = onceInEachStyleable(xml);
                xml = Pattern.compile("(?s)\\s*<(attr|item) name=\"android:([A-Za-z0-9_]+)\"(?:[^>]*/>|[^>]*>.*?</\\1>)").matcher(xml)
                        .replaceAll(m -> FRAMEWORK_ATTRS.contains(m.group(2)) ? Matcher.quoteReplacement(m.group()) : "");
            }
            out.put(e.getKey(), xml);
        }
        ids.removeAll(declared);
        if (!ids.isEmpty()) {
            StringBuilder values = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
            for (String id : ids) values.append("    <item type=\"id\" name=\"").append(id).append("\"/>\n");
            out.put("res/values/aapt-ids.xml", values.append("</resources>\n").toString());
        }
        return out;
    }

    private static String onceInEachStyleable(String xml) {
        Matcher styleable = Pattern.compile("(?s)<declare-styleable[^>]*>.*?</declare-styleable>").matcher(xml);
        StringBuilder out = new StringBuilder();
        while (styleable.find()) {
            Set<String> seen = new LinkedHashSet<>();
            Matcher attr = Pattern.compile("\\s*<attr name=\"([^\"]+)\"[^>]*/>").matcher(styleable.group());
            StringBuilder block = new StringBuilder();
            while (attr.find()) attr.appendReplacement(block, seen.add(attr.group(1)) ? Matcher.quoteReplacement(attr.group()) : "");
            attr.appendTail(block);
            styleable.appendReplacement(out, Matcher.quoteReplacement(block.toString()));
        }
        styleable.appendTail(out);
        return out.toString();
    }

    private static String names(List<Path> aars) {
        return aars.stream().map(p -> p.getFileName().toString()).collect(Collectors.joining("\n"));
    }

    private static void expandJar(InputStream in, Path out) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA)")) continue;
            copy(jar, out.resolve(n));
        }
    }

    private static void copy(InputStream in, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
    }
}
