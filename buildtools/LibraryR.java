/*
 * Generates Java R classes for library packages by matching each unpacked AAR's symbol names
 * against the merged symbol table. main first indexes the merged R.txt by resource type and name.
 * It then walks the AAR folders in sorted order, reads each package name from the folder's
 * manifest, and collects the merged lines for the names that the AAR's own R.txt lists. Finally it
 * writes one R.java per package, with a nested class per resource type, under the folder given as
 * the third argument.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes an R class for each unpacked AAR's package: the names that the AAR's R.txt lists, with the values of the
 * merged symbol table that aapt wrote for the app (R.txt lines: "int[] styleable Name { ... }", "int type name 0x7f...").
 * Usage: java LibraryR.java merged/R.txt aar-folder r-source-folder app-package
 */
public class LibraryR {
    /**
     * Finds the first package attribute preceded by whitespace in the manifest text; group 1 holds
     * the package name.
     */
    private static final Pattern PACKAGE = Pattern.compile("\\spackage=\"([^\"]+)\"");

    public static void main(String[] args) throws IOException {
        Map<String, String> merged = new LinkedHashMap<>();
        for (String line : Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8)) {
            // Splitting into at most four fields keeps a styleable array's whole "{ ... }" value
            // in the fourth field. Lines with fewer fields are skipped, and a repeated type and
            // name keeps the last line read.
            String[] p = line.split(" ", 4);
            if (p.length == 4) merged.put(p[1] + " " + p[2], line);
        }
        // package -> type -> name -> merged line
        Map<String, Map<String, Map<String, String>>> packages = new TreeMap<>();
        try (var dirs = Files.list(Path.of(args[1]))) {
            for (Path dir : (Iterable<Path>) dirs.sorted()::iterator) {
                Path manifest = dir.resolve("AndroidManifest.xml");
                Path symbols = dir.resolve("R.txt");
                // Folders that lack either a manifest file or an R.txt file are ignored.
                if (!Files.isRegularFile(manifest) || !Files.isRegularFile(symbols)) continue;
                Matcher m = PACKAGE.matcher(Files.readString(manifest, StandardCharsets.UTF_8));
                if (!m.find() || m.group(1).equals(args[3])) continue;
                // The map is created before any name is matched, so a package whose names are all
                // absent from the merged table still gets an empty R class. AARs that share a
                // package fill the same map.
                var types = packages.computeIfAbsent(m.group(1), k -> new TreeMap<>());
                for (String line : Files.readAllLines(symbols, StandardCharsets.UTF_8)) {
                    String[] p = line.split(" ", 4);
                    if (p.length < 4) continue;
                    String value = merged.get(p[1] + " " + p[2]);
                    // Names that the merged table lacks are dropped, so the values always come
                    // from the app's merged table and never from the AAR's R.txt.
                    if (value != null) types.computeIfAbsent(p[1], k -> new TreeMap<>()).put(p[2], value);
                }
            }
        }
        for (var pkg : packages.entrySet()) {
            StringBuilder out = new StringBuilder("package ").append(pkg.getKey()).append(";\n\npublic final class R {\n");
            for (var type : pkg.getValue().entrySet()) {
                out.append("  public static final class ").append(type.getKey()).append(" {\n");
                for (String line : type.getValue().values()) {
                    String[] p = line.split(" ", 4);
                    // Each field is rebuilt from the merged line: "int string app_name 0x7f120001"
                    // in class string becomes "public static final int app_name = 0x7f120001;",
                    // and an int[] styleable line becomes a Java array initializer.
                    out.append("    public static final ").append(p[0]).append(' ').append(p[2]).append(" = ")
                       .append(p[3]).append(";\n");
                }
                out.append("  }\n");
            }
            out.append("}\n");
            // Dots in the package become folders, so package x.y is written to x/y/R.java under
            // the output folder.
            Path file = Path.of(args[2], pkg.getKey().replace('.', '/'), "R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, out, StandardCharsets.UTF_8);
        }
        System.out.println("LibraryR: " + packages.size() + " library R classes");
    }
}
