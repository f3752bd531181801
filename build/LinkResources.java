/*
 * Links the app's resources with those of the expanded AAR folders for Robolectric tests. main
 * takes the app directory, then library folders up to "--", then the output directory.
 * mergeManifests builds the merged manifest and returns the app package, which names both the
 * placeholder it replaces and the R.java that aapt writes. aapt must finish before the library R
 * classes are written, because their ids are read from that R.java and handed to libraryR.
 * Everything is written under OUT_DIR, and the asset, r-all and generated R folders are emptied
 * before they are filled again.
 */
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Build helper run by exec-maven-plugin (single-file launcher): the resource link.
 * 1. Merges the app's manifest with the components and permissions of every library manifest.
 * 2. Runs Debian's aapt over the app's res/ and the libraries' res/ dirs into the resources apk that
 *    Robolectric reads; each library's R class (non-constant ids, the symbols of its R.txt) goes to the
 *    generated sources, while the app's own R stays the checked-in source.
 * 3. Writes com/android/tools/test_config.properties for Robolectric.
 * Usage: java LinkResources.java APP_DIR(src/main) AAR_RES_DIR... -- OUT_DIR
 */
public class LinkResources {
    /**
     * Android namespace, through which every android: attribute is read; this works only because
     * parse builds namespace-aware documents.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Foreground service types kept in aapt's copy of the manifest; any other listed type is
     * dropped below.
     */
    private static final Set<String> API_29_SERVICE_TYPES =
            Set.of("dataSync", "mediaPlayback", "phoneCall", "location", "connectedDevice", "mediaProjection");

    public static void main(String[] args) throws Exception {
        Path app = Paths.get(args[0]).toAbsolutePath();
        List<Path> libs = new ArrayList<>();
        // i stops at the "--" separator; each argument before it is a folder, and every entry in
        // it, one per expanded AAR, is taken as a library.
        int i = 1;
        for (; !args[i].equals("--"); i++) {
            try (Stream<Path> s = Files.list(Paths.get(args[i]))) {
                // Sorting fixes the library order, which decides the -S order, which library's
                // assets overwrite another's, and which library manifest is merged first.
                libs.addAll(s.sorted().collect(Collectors.toList()));
            }
        }
        Path out = Paths.get(args[i + 1]).toAbsolutePath();
        Path merged = out.resolve("merged/AndroidManifest.xml");
        String appPackage = mergeManifests(app.resolve("AndroidManifest.xml"), libs, merged);
        // Robolectric reads the merged manifest as it is; aapt gets a copy without the attribute and
        // service types that API 29's framework, the one it links against, does not know.
        Path forAapt = out.resolve("merged/aapt/AndroidManifest.xml");
        Files.createDirectories(forAapt.getParent());
        // android:localeConfig is removed outright, whatever its value.
        String manifestText = Files.readString(merged).replaceAll("android:localeConfig=\"[^\"]*\"", "");
        Files.writeString(forAapt, Pattern.compile("android:foregroundServiceType=\"([^\"]*)\"").matcher(manifestText)
                .replaceAll(m -> {
                    // Keeps only the listed types: "dataSync|camera" becomes "dataSync", while
                    // "camera" alone leaves nothing and drops the attribute.
                    String known = Stream.of(m.group(1).split("\\|")).filter(API_29_SERVICE_TYPES::contains).collect(Collectors.joining("|"));
                    return known.isEmpty() ? "" : "android:foregroundServiceType=\"" + known + "\"";
                }));

        // -m puts R.java under package folders in r-all, where it is read below; --non-constant-id
        // writes fields as "public static int" without final, the form the field pattern matches;
        // --auto-add-overlay lets a later -S folder add resources the first one lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--non-constant-id", "-I", FRAMEWORK, "-M", forAapt.toString(),
                "-J", out.resolve("r-all").toString(), "-F", out.resolve("resources.ap_").toString()));
        cmd.add("-S");
        // The app's res is the first -S; aapt 1 gives earlier folders precedence when the same
        // resource is defined twice.
        cmd.add(app.resolve("res").toString());
        for (Path lib : libs) {
            if (Files.isDirectory(lib.resolve("res"))) {
                cmd.add("-S");
                cmd.add(lib.resolve("res").toString());
            }
        }
        // Library assets go first so that the app's own assets win where the names are the same.
        Path mergedAssets = out.resolve("merged/assets");
        // Emptied first so that the assets of a library dropped since the last run do not stay.
        deleteTree(mergedAssets);
        Files.createDirectories(mergedAssets);
        for (Path lib : libs) copyTree(lib.resolve("assets"), mergedAssets);
        copyTree(app.resolve("assets"), mergedAssets);
        cmd.add("-A");
        cmd.add(mergedAssets.toString());
        // Emptied so that no R.java from an earlier run survives, then created because aapt writes
        // into it.
        deleteTree(out.resolve("r-all"));
        Files.createDirectories(out.resolve("r-all"));
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit stops the link and reports the full command; the R classes and the test
        // config are then not written.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));

        // Each library gets an R class with the symbols of its R.txt and the ids aapt gave them.
        // The app's own R classes are checked in under its own package and stay so.
        Map<String, String> ids = new HashMap<>();
        // aapt writes one R.java under the manifest's package holding every linked resource, the
        // libraries' included; type tracks the enclosing nested class, so "public static int
        // app_name=0x7f0b0001;" under class string is stored as "string/app_name". Only hex values
        // match, so styleable arrays and index fields are left out.
        String type = null;
        for (String line : Files.readAllLines(out.resolve("r-all").resolve(appPackage.replace('.', '/') + "/R.java"))) {
            Matcher c = Pattern.compile("public static final class (\\w+)").matcher(line);
            Matcher f = Pattern.compile("public static int (\\w+)=(0x[0-9a-f]+);").matcher(line);
            if (c.find()) type = c.group(1);
            else if (f.find()) ids.put(type + "/" + f.group(1), f.group(2));
        }
        Path rOut = out.resolve("generated-sources/r");
        // Emptied so that the R class of a library no longer passed does not linger.
        deleteTree(rOut);
        Set<String> packages = new LinkedHashSet<>();
        for (Path lib : libs) {
            Path manifest = lib.resolve("AndroidManifest.xml");
            // A library needs both R.txt and a manifest to get an R class.
            if (!Files.exists(lib.resolve("R.txt")) || !Files.exists(manifest)) continue;
            String pkg = parse(manifest).getDocumentElement().getAttribute("package");
            // The app's package is skipped because its R is checked in; of libraries sharing a
            // package, only the first in sorted order writes R.java.
            if (pkg.equals(appPackage) || !packages.add(pkg)) continue;
            Path r = rOut.resolve(pkg.replace('.', '/') + "/R.java");
            Files.createDirectories(r.getParent());
            Files.writeString(r, libraryR(pkg, Files.readAllLines(lib.resolve("R.txt")), ids));
        }
        Path config = out.resolve("test-config/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Path assets = mergedAssets;
        // The paths are absolute because app and out were made absolute; the trailing empty string
        // ends the file with a newline.
        Files.writeString(config, String.join("\n",
                "android_merged_manifest=" + merged,
                "android_merged_assets=" + assets,
                "android_resource_apk=" + out.resolve("resources.ap_"),
                "android_custom_package=" + appPackage, ""));
        System.out.println("event=resources_linked libraries=" + packages.size());
    }

    /**
     * One library's R class from its R.txt: plain ids take aapt's values (0 where aapt made none, as for
     * a resource only an API-30+ folder held); each styleable is built anew, its attributes sorted by id
     * as obtainStyledAttributes needs, framework attributes keeping the ids R.txt gives them.
     */
    static String libraryR(String pkg, List<String> rTxt, Map<String, String> ids) {
        // TreeMaps order the nested classes and their fields by name, so the same input always
        // gives the same source.
        Map<String, Map<String, String>> classes = new TreeMap<>();
        Map<String, String[]> arrays = new LinkedHashMap<>();
        Map<String, Map<String, Long>> styleables = new LinkedHashMap<>();
        for (String line : rTxt) {
            // An R.txt line reads "type kind name value", e.g. "int attr chipColor 0x7f010001" or
            // "int[] styleable Chip { 0x01010034, 0x7f010002 }"; the limit of 4 keeps the whole
            // brace list in p[3].
            String[] p = line.split(" ", 4);
            if (p.length < 4) continue;
            if (p[0].equals("int[]")) {
                // Braces and spaces are stripped, so "{ 0x01010034, 0x7f010002 }" gives two
                // values; they serve only the framework attributes below, and each array starts
                // with an empty attribute map.
                arrays.put(p[2], p[3].replaceAll("[{} ]", "").split(","));
                styleables.put(p[2], new TreeMap<>());
            } else if (p[1].equals("styleable")) {
                String owner = p[2];
                while (!styleables.containsKey(owner) && owner.contains("_")) owner = owner.substring(0, owner.lastIndexOf('_'));
                // The part after the owner and its underscore is the attribute, here
                // "android_text"; Math.min guards the case where owner is still the whole name.
                String attr = p[2].substring(Math.min(owner.length() + 1, p[2].length()));
                String[] values = arrays.getOrDefault(owner, new String[0]);
                int index = Integer.parseInt(p[3].trim());
                // An android_ attribute keeps the id R.txt lists at its index in the array, since
                // the app R read above holds no framework attributes; any other attribute takes
                // aapt's "attr/name" id, or 0 if aapt made none.
                long id = attr.startsWith("android_") && index < values.length
                        ? Long.decode(values[index].trim()) : Long.decode(ids.getOrDefault("attr/" + attr, "0"));
                // Index lines whose owner is not a declared styleable are dropped.
                if (styleables.containsKey(owner)) styleables.get(owner).put(p[2], id);
            } else {
                // Every other kind becomes a nested class whose value is aapt's id for kind/name,
                // or "0" when absent; R.txt's own value is not used.
                classes.computeIfAbsent(p[1], k -> new TreeMap<>()).put(p[2], ids.getOrDefault(p[1] + "/" + p[2], "0"));
            }
        }
        StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, Map<String, String>> c : classes.entrySet()) {
            java.append("    public static final class ").append(c.getKey()).append(" {\n");
            c.getValue().forEach((name, id) -> java.append("        public static int ").append(name).append(" = ").append(id).append(";\n"));
            java.append("    }\n");
        }
        java.append("    public static final class styleable {\n");
        for (Map.Entry<String, Map<String, Long>> s : styleables.entrySet()) {
            List<Map.Entry<String, Long>> attrs = new ArrayList<>(s.getValue().entrySet());
            // The sort is by id, ascending, and stable, so equal ids such as several 0s stay in
            // name order. Example: 0x7f010002 and 0x01010034 give {0x1010034, 0x7f010002}, which
            // puts the android attribute at index 0.
            attrs.sort(Map.Entry.comparingByValue());
            java.append("        public static int[] ").append(s.getKey()).append(" = {");
            java.append(attrs.stream().map(e -> "0x" + Long.toHexString(e.getValue())).collect(Collectors.joining(", "))).append("};\n");
            for (int i = 0; i < attrs.size(); i++) {
                // Index fields are renumbered to their sorted positions, so they can differ from
                // the indexes in R.txt.
                java.append("        public static int ").append(attrs.get(i).getKey()).append(" = ").append(i).append(";\n");
            }
        }
        return java.append("    }\n}\n").toString();
    }

    /** Copies each library's permissions and application components into the app's manifest. */
    private static String mergeManifests(Path appManifest, List<Path> libs, Path target) throws Exception {
        Document doc = parse(appManifest);
        Element root = doc.getDocumentElement();
        String appPackage = root.getAttribute("package");
        // The app manifest must contain an application element, because children(application)
        // below needs it.
        Element application = (Element) root.getElementsByTagName("application").item(0);
        Set<String> seen = new LinkedHashSet<>();
        // seen holds "tag:name" keys of the root's direct children, so a permission the app
        // already requests is not added again.
        for (Element e : children(root)) seen.add(e.getTagName() + ":" + e.getAttributeNS(ANDROID, "name"));
        // A component that several manifests declare is one component: its children (meta-data,
        // intent filters) are merged into the first declaration, as Android's manifest merger does.
        Map<String, Element> components = new HashMap<>();
        for (Element e : children(application)) components.put(e.getTagName() + ":" + e.getAttributeNS(ANDROID, "name"), e);
        for (Path lib : libs) {
            Path manifest = lib.resolve("AndroidManifest.xml");
            if (!Files.exists(manifest)) continue;
            Element libRoot = parse(manifest).getDocumentElement();
            String libPackage = libRoot.getAttribute("package");
            for (Element e : children(libRoot)) {
                // Only uses-permission elements are copied to the top level, each placed before
                // application; the first request for a name is kept and later ones are skipped.
                if (e.getTagName().equals("uses-permission") && seen.add("uses-permission:" + e.getAttributeNS(ANDROID, "name"))) {
                    root.insertBefore(doc.importNode(e, true), application);
                }
            }
            NodeList apps = libRoot.getElementsByTagName("application");
            if (apps.getLength() == 0) continue;
            for (Element e : children((Element) apps.item(0))) {
                String name = e.getAttributeNS(ANDROID, "name");
                // Relative names of the five component kinds get the library's package:
                // ".SyncService" and "SyncService" both become "lib.pkg.SyncService", while names
                // with an inner dot stay as they are. The library's own parsed tree is changed
                // before import.
                if (Set.of("activity", "activity-alias", "service", "receiver", "provider").contains(e.getTagName())
                        && !name.isEmpty() && (name.startsWith(".") || !name.contains("."))) {
                    e.getAttributeNodeNS(ANDROID, "name").setValue((name.startsWith(".") ? libPackage : libPackage + ".") + name);
                }
                // The key uses the qualified name, so the same component declared by two libraries
                // meets here.
                String key = e.getTagName() + ":" + e.getAttributeNS(ANDROID, "name");
                Element existing = components.get(key);
                if (existing == null) {
                    // The first declaration is imported into the app's document and becomes the
                    // one that later declarations merge into.
                    components.put(key, (Element) application.appendChild(doc.importNode(e, true)));
                    continue;
                }
                Set<String> present = new LinkedHashSet<>();
                for (Element c : children(existing)) present.add(c.getTagName() + ":" + c.getAttributeNS(ANDROID, "name"));
                for (Element c : children(e)) {
                    // A child is added when its tag:name is new to the existing declaration; an
                    // intent-filter has no android:name, so all of them share one key and each is
                    // appended.
                    if (present.add(c.getTagName() + ":" + c.getAttributeNS(ANDROID, "name")) || c.getTagName().equals("intent-filter")) {
                        existing.appendChild(doc.importNode(c, true));
                    }
                }
            }
        }
        Files.createDirectories(target.getParent());
        var transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        java.io.StringWriter text = new java.io.StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(text));
        // ${applicationId} is replaced in the serialized text, so the replacement reaches any
        // attribute or text node that holds it.
        Files.writeString(target, text.toString().replace("${applicationId}", appPackage));
        return appPackage;
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) list.add((Element) n);
        }
        return list;
    }

    private static Document parse(Path file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // getAttributeNS with the android namespace returns values only on a namespace-aware
        // document.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(file.toFile());
    }

    private static void copyTree(Path from, Path to) throws IOException {
        // A missing source folder copies nothing.
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> s = Files.walk(from)) {
            // Files.walk visits a folder before its contents, so each folder exists before files
            // land in it; REPLACE_EXISTING lets a later copyTree call overwrite an earlier one,
            // which is how the app's assets win.
            for (Path p : (Iterable<Path>) s::iterator) {
                Path dest = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(dest);
                else Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts every path after its children, so each folder is already empty
            // when it is deleted.
            for (Path p : (Iterable<Path>) s.sorted(java.util.Comparator.reverseOrder())::iterator) Files.delete(p);
        }
    }
}
