import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Build helper run by exec-maven-plugin (single-file launcher): lays out the sources that the app
 * compiles as a tree of links to the files in src/main/java, less the globs of the exclusion list
 * (one per line, relative to the source root; '#' starts a comment). Kotlin and javac both read it.
 * Usage: java SelectSources.java SRC_ROOT EXCLUSION_LIST OUT_DIR
 */
public class SelectSources {
    public static void main(String[] args) throws IOException {
        Path src = Paths.get(args[0]).toAbsolutePath().normalize();
        Path out = Paths.get(args[2]);
        List<PathMatcher> excluded = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(args[1]))) {
            String glob = line.replaceAll("#.*", "").trim();
            if (!glob.isEmpty()) excluded.add(FileSystems.getDefault().getPathMatcher("glob:" + glob));
        }
        if (Files.exists(out)) {
            try (Stream<Path> old = Files.walk(out)) {
                for (Path p : (Iterable<Path>) old.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
            }
        }
        int in = 0, left = 0;
        try (Stream<Path> files = Files.walk(src)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Path rel = src.relativize(file);
                if (excluded.stream().anyMatch(m -> m.matches(rel))) {
                    left++;
                    continue;
                }
                Path link = out.resolve(rel.toString());
                Files.createDirectories(link.getParent());
                Files.createSymbolicLink(link, file);
                in++;
            }
        }
        System.out.println("event=sources_selected in=" + in + " out=" + left);
    }
}
