/*
 * Loads the support-to-androidx type table from a classpath resource, then, for each library
 * directory, rewrites class files inside jars through ASM's ClassRemapper and rewrites XML files
 * by regex, writing a file back only when its content changed. The static flag hit is shared with
 * the remapper: jar() clears it before each class and both mapping paths set it on a replacement.
 * Support names with no mapping are collected across all libraries and reported once at the end.
 * The table must be filled before any library is processed.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/**
 * Jetifies unpacked AARs in place (run after unzip, before classes.jar is unpacked into target/classes).
 * Usage: java -cp asm.jar:asm-commons.jar:jetifier-core.jar Jetify.java target/aar
 * Type map = Jetifier's own "map.types" table (default.generated.config in jetifier-core), i.e. android/support/.. -> androidx/..
 * Rewrites: classes.jar + libs/*.jar (type refs, descriptors, signatures, and String constants naming a support class,
 * e.g. Class.forName("android.support.v7.widget.RecyclerView")), AndroidManifest.xml and res/**.xml (dotted class names).
 * Skips androidx.* and com.google.* libraries (already androidx-based).
 */
public class Jetify {
    static final Map<String, String> MAP = new HashMap<>();
    static final Set<String> UNMAPPED = new TreeSet<>();
    static boolean hit; // set when the current class had something rewritten

    /**
     * Tries an exact lookup first, then for a name with '$' after its first character looks up the
     * outer class and re-appends the suffix, so if a/Outer maps to b/Outer then a/Outer$Inner
     * becomes b/Outer$Inner. A mapping equal to its input does not count as a change.
     */
    static String map(String name) { // internal name; inner classes map through their outer class
        String m = MAP.get(name);
        int i = name.indexOf('$');
        if (m == null && i > 0 && (m = MAP.get(name.substring(0, i))) != null) m += name.substring(i);
        if (m != null && !m.equals(name)) { hit = true; return m; }
        if (m == null && name.startsWith("android/support/")) UNMAPPED.add(name);
        return name;
    }

    static final Remapper REMAPPER = new Remapper() {
        @Override public String map(String internalName) { return Jetify.map(internalName); }
        @Override public Object mapValue(Object v) {
            // Only string constants that start with the dotted support prefix are looked up, and
            // only as an exact class name: no inner-class fallback, and misses are not added to
            // UNMAPPED.
            if (v instanceof String s && s.startsWith("android.support.")) {
                String m = MAP.get(s.replace('.', '/'));
                if (m != null) { hit = true; return m.replace('/', '.'); }
            }
            return super.mapValue(v);
        }
    };

    public static void main(String[] args) throws Exception {
        try (InputStream in = ClassLoader.getSystemResourceAsStream("default.generated.config")) {
            String cfg = new String(in.readAllBytes(), "UTF-8");
            // Cuts from the "types" key to the first '}' after it, so only flat "key": "value"
            // string pairs inside that object are collected.
            String types = cfg.substring(cfg.indexOf("\"types\": {"), cfg.indexOf('}', cfg.indexOf("\"types\": {")));
            Matcher m = Pattern.compile("\"([^\"]+)\": \"([^\"]+)\"").matcher(types);
            while (m.find()) MAP.put(m.group(1), m.group(2));
        }
        List<Path> libs;
        try (Stream<Path> s = Files.list(Paths.get(args[0]))) {
            // Sorting gives a stable processing and log order across runs.
            libs = s.filter(Files::isDirectory).filter(d -> !d.getFileName().toString().matches("(androidx|com\\.google)\\..*"))
                    .sorted().collect(Collectors.toList());
        }
        for (Path lib : libs) {
            List<Path> files;
            try (Stream<Path> s = Files.walk(lib)) { files = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
            int changed = 0;
            for (Path f : files) {
                String rel = lib.relativize(f).toString();
                // Only top-level classes.jar, jars directly under libs/, the manifest, and XML
                // exactly one folder below res/ are touched; everything else is left as is.
                if (rel.equals("classes.jar") || rel.matches("libs/[^/]+\\.jar")) changed += jar(f);
                else if (rel.equals("AndroidManifest.xml") || rel.matches("res/[^/]+/[^/]+\\.xml")) changed += xml(f);
            }
            if (changed > 0) System.out.println("jetified " + lib.getFileName() + ": " + changed + " file(s)/class(es) changed");
        }
        if (!UNMAPPED.isEmpty()) System.out.println("WARNING: no androidx mapping for " + UNMAPPED);
    }

    static int jar(Path jar) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int changed = 0;
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(jar)); ZipOutputStream zout = new ZipOutputStream(out)) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                byte[] b = zin.readAllBytes();
                if (e.getName().endsWith(".class")) {
                    // Flags 0 makes ASM copy existing max stack/locals and frames through the
                    // remapper instead of recomputing them.
                    ClassWriter cw = new ClassWriter(0);
                    // Reset per class, because hit is static and would otherwise carry over from
                    // the previous entry.
                    hit = false;
                    new ClassReader(b).accept(new ClassRemapper(cw, REMAPPER), 0);
                    if (hit) { changed++; b = cw.toByteArray(); }
                }
                // Every entry, changed or not, is copied into the new archive under its original
                // name.
                zout.putNextEntry(new ZipEntry(e.getName()));
                zout.write(b);
            }
        }
        // If no class changed, the rebuilt archive is discarded and the file stays byte-for-byte
        // untouched.
        if (changed > 0) Files.write(jar, out.toByteArray());
        return changed;
    }

    static int xml(Path f) throws IOException {
        String s = Files.readString(f);
        Matcher m = Pattern.compile("android\\.support\\.[\\w.$]+").matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String to = MAP.get(m.group().replace('.', '/'));
            // quoteReplacement stops a '$' from an inner-class name being read as a group
            // reference; unmapped matches are written back as they were.
            m.appendReplacement(sb, Matcher.quoteReplacement(to == null ? m.group() : to.replace('/', '.')));
        }
        m.appendTail(sb);
        // Returning 0 for unchanged text keeps the per-library count and the file's timestamp
        // accurate.
        if (sb.toString().equals(s)) return 0;
        Files.writeString(f, sb.toString());
        return 1;
    }
}
