/*
 * Build step run by Maven in generate-sources (see pom.xml): unpacks the Android libraries (AARs) that
 * maven-dependency-plugin copied to target/aar, puts their classes on the class path, points the AndroidX
 * references of Play services and Firebase at the support library, and runs Debian's aapt to make R and
 * target/resources.ap_ for Robolectric.
 * Usage: java -classpath <test class path> build/Prepare.java <project dir> <target dir>
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/**
 * A single-file program whose main does all the work in a fixed order: it checks freshness,
 * unpacks every AAR and reads its jars, writes the main AARs' classes remapped into target/classes
 * and the test AARs' classes unchanged into target/test-classes, runs aapt, and writes the stamp.
 * The stamp comes last, so a failed aapt run leaves none and the next build runs everything again.
 */
public class Prepare {
    /**
     * Prefix pairs tried in order, and the first match wins. Several AndroidX packages fold onto
     * one support package, e.g. androidx/collection/ and androidx/core/util/ both land in
     * android/support/v4/util/, so androidx/fragment/app/Fragment becomes
     * android/support/v4/app/Fragment.
     */
    static final String[][] RENAMES = {
        {"androidx/fragment/app/", "android/support/v4/app/"},
        {"androidx/core/app/", "android/support/v4/app/"},
        {"androidx/core/content/", "android/support/v4/content/"},
        {"androidx/core/os/", "android/support/v4/os/"},
        {"androidx/core/graphics/drawable/", "android/support/v4/graphics/drawable/"},
        {"androidx/core/view/", "android/support/v4/view/"},
        {"androidx/core/util/", "android/support/v4/util/"},
        {"androidx/collection/", "android/support/v4/util/"},
        {"androidx/legacy/content/", "android/support/v4/content/"},
        {"androidx/annotation/", "android/support/annotation/"},
    };
    /**
     * Passed to aapt as -I so references to framework resources resolve; the build needs the file
     * at this fixed path.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        // args[0] is the project dir and args[1] the target dir; with fewer arguments this throws
        // before any work.
        Path base = Paths.get(args[0]), target = Paths.get(args[1]);
        Path stamp = target.resolve("prepare.stamp");
        List<Path> inputs = new ArrayList<>();
        inputs.add(base.resolve("pom.xml"));
        inputs.add(base.resolve("build/Prepare.java"));
        inputs.add(base.resolve("src/main/AndroidManifest.xml"));
        // The walk includes src/main/res itself and every subdirectory, so adding or removing a
        // file changes a directory's time and forces a rebuild; a missing res directory makes it
        // throw.
        try (Stream<Path> s = Files.walk(base.resolve("src/main/res"))) { s.forEach(inputs::add); }
        // A stamp alone is not enough: the remapped support classes must still be in
        // target/classes, or everything is rebuilt.
        if (Files.exists(stamp) && Files.exists(target.resolve("classes/android/support/v7/app/AppCompatActivity.class"))) {
            long made = Files.getLastModifiedTime(stamp).toMillis();
            boolean fresh = true;
            // Any single input newer than the stamp marks the build stale.
            for (Path p : inputs) if (Files.getLastModifiedTime(p).toMillis() > made) fresh = false;
            if (fresh) return;
        }
        Path unpacked = target.resolve("aar-unpacked");
        // Missing directories give empty lists, and the sorted order makes runs repeatable.
        List<Path> mainAars = list(target.resolve("aar/main")), testAars = list(target.resolve("aar/test"));
        Map<Path, Map<String, byte[]>> jars = new LinkedHashMap<>();
        Set<String> shipped = new HashSet<>();
        // Main AARs come first, then test AARs; shipped collects class names from both.
        for (Path aar : concat(mainAars, testAars)) {
            // The ".aar" text is removed from the file name, so foo-1.0.aar unpacks into
            // aar-unpacked/foo-1.0.
            Path dir = unpacked.resolve(aar.getFileName().toString().replace(".aar", ""));
            unzip(aar, dir);
            List<Path> inner = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) inner.add(dir.resolve("classes.jar"));
            inner.addAll(list(dir.resolve("libs")));
            Map<String, byte[]> entries = new LinkedHashMap<>();
            // classes.jar is read first, then the sorted libs jars; an entry name seen twice keeps
            // the later jar's bytes.
            for (Path jar : inner) entries.putAll(read(jar));
            jars.put(aar, entries);
            // Internal class names without the suffix: "a/b/C.class" minus 6 characters gives
            // "a/b/C".
            for (String name : entries.keySet()) if (name.endsWith(".class")) shipped.add(name.substring(0, name.length() - 6));
        }
        // A name that some AAR ships is left alone, so only references to AndroidX classes absent
        // from every AAR are redirected to the support library.
        Remapper remapper = new Remapper() {
            @Override public String map(String name) {
                if (shipped.contains(name)) return name;
                for (String[] r : RENAMES) if (name.startsWith(r[0])) return r[1] + name.substring(r[0].length());
                return name;
            }
        };
        // Test AARs get a null remapper, so their entries are copied byte for byte; an AAR written
        // later overwrites files of the same path.
        for (Path aar : mainAars) write(jars.get(aar), target.resolve("classes"), remapper);
        for (Path aar : testAars) write(jars.get(aar), target.resolve("test-classes"), null);

        // -m writes R under -J in package directories, and -F writes the resource package
        // Robolectric loads. The app's own -S comes first, and aapt gives the leftmost directory
        // precedence; --auto-add-overlay lets later library -S directories add resources the app
        // does not define.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
            "-J", target.resolve("generated-sources/r").toString(), "-F", target.resolve("resources.ap_").toString(),
            "-S", base.resolve("src/main/res").toString()));
        // -A is added only when the assets directory exists.
        if (Files.isDirectory(base.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString()); }
        List<String> packages = new ArrayList<>();
        for (Path aar : mainAars) {
            Path dir = unpacked.resolve(aar.getFileName().toString().replace(".aar", ""));
            Path res = dir.resolve("res"), rtxt = dir.resolve("R.txt");
            // Only library res directories that exist and are non-empty are passed.
            if (Files.isDirectory(res) && !list(res).isEmpty()) { cmd.add("-S"); cmd.add(res.toString()); }
            // A non-empty R.txt means the library has resources of its own, so its manifest
            // package gets its own R class; a package already listed is not added twice.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
                String manifest = Files.readString(dir.resolve("AndroidManifest.xml"));
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
            }
        }
        // aapt writes an extra R class for each colon-separated package; with no libraries an
        // empty string is passed.
        cmd.add("--extra-packages"); cmd.add(String.join(":", packages));
        Files.createDirectories(target.resolve("generated-sources/r"));
        // inheritIO puts aapt's output in the Maven log; a non-zero exit throws before the stamp
        // is written.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // An empty file; only its modification time is read.
        Files.write(stamp, new byte[0]);
    }

    /**
     * Returns a new list and leaves both inputs untouched.
     */
    static List<Path> concat(List<Path> a, List<Path> b) { List<Path> l = new ArrayList<>(a); l.addAll(b); return l; }

    /**
     * Returns a mutable empty list when the directory is missing, otherwise its direct children
     * sorted by path.
     */
    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) { return s.sorted().collect(Collectors.toList()); }
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Each entry path is normalized, and one that resolves outside dir is skipped
                // along with directory entries; REPLACE_EXISTING lets a rerun overwrite an earlier
                // unpack.
                Path out = dir.resolve(e.getName()).normalize();
                if (!out.startsWith(dir) || e.isDirectory()) continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * The whole jar is held in memory in entry order; a repeated entry name keeps its last bytes.
     */
    static Map<String, byte[]> read(Path jar) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; )
                if (!e.isDirectory()) entries.put(e.getName(), in.readAllBytes());
        }
        return entries;
    }

    static void write(Map<String, byte[]> entries, Path dir, Remapper remapper) throws IOException {
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            String name = e.getKey();
            byte[] data = e.getValue();
            // All META-INF entries are dropped except services, which hold ServiceLoader
            // registrations.
            if (name.startsWith("META-INF/") && !name.startsWith("META-INF/services/")) continue;
            if (name.endsWith(".class") && remapper != null) {
                // Every class written here is in shipped, so its own name maps to itself; only the
                // references inside it change.
                name = remapper.map(name.substring(0, name.length() - 6)) + ".class";
                ClassReader reader = new ClassReader(data);
                // Flags 0 recompute no frames or maxima, which fits here because remapping only
                // renames and leaves instructions and stack shapes as they were.
                ClassWriter writer = new ClassWriter(0);
                reader.accept(new ClassRemapper(writer, remapper), 0);
                data = writer.toByteArray();
            }
            Path out = dir.resolve(name);
            Files.createDirectories(out.getParent());
            Files.write(out, data);
        }
    }
}
