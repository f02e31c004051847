import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * The Android steps plain Maven lacks. Run by exec-maven-plugin in generate-sources:
 *   java AndroidPrep.java AAPT PLATFORM TARGET_DIR MANIFEST RES_DIR ASSETS_DIR
 * 1. Unpacks each AAR listed (Maven's order) in TARGET/aar-main.txt and aar-test.txt into TARGET/aar/NN-name,
 *    and unzips its classes.jar and libs/*.jar into TARGET/classes (main) or TARGET/test-classes (test-only),
 *    which are already on Maven's compile and test class paths.
 * 2. Runs aapt once over the app's res and every AAR's res (the first -S wins: app, then Maven's order):
 *    R.java for the app and each library package into TARGET/generated-sources/r, binary resources into
 *    TARGET/resources.ap_. aapt rejects an enum/flag attr defined twice (support-compat and androidx.core both
 *    define fontStyle, ...), so a later library's copy is cut down to a reference, <attr name="fontStyle"/>.
 * 3. Writes TARGET/test-classes/com/android/tools/test_config.properties for Robolectric.
 */
public class AndroidPrep {
    static final Map<Path, String> owner = new HashMap<>();
    static final List<String> overlaps = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[2]).toAbsolutePath(), manifest = Paths.get(args[3]).toAbsolutePath();
        Path appRes = Paths.get(args[4]).toAbsolutePath(), apk = target.resolve("resources.ap_");
        Path exploded = target.resolve("aar"), gen = target.resolve("generated-sources/r");
        deleteTree(exploded);
        deleteTree(gen);
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(Arrays.asList(args[0], "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", args[1], "-J", gen.toString(), "-F", apk.toString()));
        Set<String> enumAttrs = new HashSet<>(), packages = new LinkedHashSet<>();
        if (Files.isDirectory(appRes)) Collections.addAll(cmd, "-S", dedupeEnumAttrs(appRes, enumAttrs, false));
        if (Files.isDirectory(Paths.get(args[5]))) Collections.addAll(cmd, "-A", args[5]);
        int n = 0;
        for (Path aar : aarList(target.resolve("aar-main.txt"))) {
            Path dir = unpack(aar, exploded.resolve(String.format("%02d-%s", n++, aar.getFileName())), target.resolve("classes"));
            Path res = dir.resolve("res"), rTxt = dir.resolve("R.txt");
            if (Files.isDirectory(res)) Collections.addAll(cmd, "-S", dedupeEnumAttrs(res, enumAttrs, true));
            if (Files.exists(rTxt) ? Files.size(rTxt) > 0 : Files.isDirectory(res)) // its code uses its own R class
                packages.add(packageOf(dir.resolve("AndroidManifest.xml")));
        }
        for (Path aar : aarList(target.resolve("aar-test.txt")))
            unpack(aar, exploded.resolve(String.format("%02d-%s", n++, aar.getFileName())), target.resolve("test-classes"));
        if (!overlaps.isEmpty()) System.out.println("AndroidPrep: " + overlaps.size()
                + " classes are in two AARs (the later in Maven's order was kept), e.g. " + overlaps.get(0));
        packages.remove(packageOf(manifest));
        if (!packages.isEmpty()) Collections.addAll(cmd, "--extra-packages", String.join(":", packages));
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0)
            throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.write(config, Arrays.asList("android_merged_manifest=" + manifest.toUri(), "android_resource_apk=" + apk.toUri()));
    }

    /** Unzips the AAR into dir, and its classes.jar and libs/*.jar into classes. */
    static Path unpack(Path aar, Path dir, Path classes) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                if (e.isDirectory()) continue;
                try (InputStream in = zip.getInputStream(e)) { copy(in, dir.resolve(e.getName())); }
                if (!e.getName().equals("classes.jar") && !e.getName().matches("libs/[^/]+\\.jar")) continue;
                try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                    for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                        String name = c.getName();
                        if (c.isDirectory() || name.endsWith("module-info.class")
                                || name.matches("META-INF/(MANIFEST\\.MF|[^/]+\\.(SF|RSA|DSA))")) continue;
                        String before = owner.put(classes.resolve(name), aar.getFileName().toString());
                        if (before != null && name.endsWith(".class")) overlaps.add(name + " (" + before + ", " + aar.getFileName() + ")");
                        copy(jar, classes.resolve(name));
                    }
                }
            }
        }
        return dir;
    }

    /** Notes the enum/flag attrs defined in res/values*; if rewrite, cuts those seen before to references. */
    static String dedupeEnumAttrs(Path res, Set<String> seen, boolean rewrite) throws Exception {
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(f -> f.getParent().getFileName().toString().startsWith("values") && f.toString().endsWith(".xml"))
                    .collect(Collectors.toList());
        }
        for (Path f : files) {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f.toFile());
            List<Element> dups = new ArrayList<>();
            NodeList attrs = doc.getElementsByTagName("attr");
            for (int i = 0; i < attrs.getLength(); i++) {
                Element a = (Element) attrs.item(i);
                boolean isEnum = a.getElementsByTagName("enum").getLength() + a.getElementsByTagName("flag").getLength() > 0;
                if (isEnum && !seen.add(a.getAttribute("name"))) dups.add(a);
            }
            if (!rewrite || dups.isEmpty()) continue;
            for (Element a : dups) {
                if (a.getParentNode() == doc.getDocumentElement()) { a.getParentNode().removeChild(a); continue; } // top level
                while (a.hasChildNodes()) a.removeChild(a.getFirstChild()); // in a declare-styleable
                a.removeAttribute("format");
            }
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(f.toFile()));
        }
        return res.toString();
    }

    static List<Path> aarList(Path file) throws IOException {
        String text = Files.exists(file) ? new String(Files.readAllBytes(file), "UTF-8").trim() : "";
        return text.isEmpty() ? Collections.emptyList()
                : Arrays.stream(text.split(File.pathSeparator)).map(Paths::get).collect(Collectors.toList());
    }

    static String packageOf(Path manifest) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(manifest.toFile()).getDocumentElement().getAttribute("package");
    }

    static void copy(InputStream in, Path to) throws IOException {
        if (!to.normalize().equals(to)) throw new IOException("bad zip entry: " + to);
        Files.createDirectories(to.getParent());
        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
