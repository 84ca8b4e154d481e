/*
 * Reads each aar named on the command line as a zip, copies the classes of its embedded jars into
 * the class output folder, and collects its manifest package and R.txt. R fields are merged per
 * package across all aars, in the order the aars and lines come, so two aars that share a package
 * yield one R class. One R.java per package is written into the sources folder only after every
 * aar has been read.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build helper (JDK only), run by Maven before javac. Maven puts no .aar on a class path, so this
 * unzips each aar's classes.jar and libs/*.jar into the class output folder, where javac and
 * surefire see them, and writes each aar's R class from its R.txt. Debian's aapt cannot merge the
 * libraries' resources, so their ids point outside the app's package (0x7e instead of 0x7f).
 *
 * Arguments: the aars (path-separated), the class output folder, the folder for R sources.
 */
public class AarClasses {
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws IOException {
        Path classes = Paths.get(args[1]);
        Path sources = Paths.get(args[2]);
        Map<String, Map<String, List<String>>> rClasses = new LinkedHashMap<>();
        // Empty pieces, such as those from a leading or trailing separator, are skipped.
        for (String aar : args[0].split(java.io.File.pathSeparator)) {
            if (aar.isEmpty())
                continue;
            try (ZipFile zip = new ZipFile(aar)) {
                // Both start empty, so an aar without a manifest package or an R.txt fails the
                // check below and adds no R class.
                String manifest = "", rTxt = "";
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                    ZipEntry entry = e.nextElement();
                    String name = entry.getName();
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        unzip(zip.getInputStream(entry), classes);
                    } else if (name.equals("AndroidManifest.xml")) {
                        manifest = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
                    } else if (name.equals("R.txt")) {
                        rTxt = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
                    }
                }
                Matcher m = PACKAGE.matcher(manifest);
                if (m.find() && !rTxt.isEmpty())
                    addR(rClasses.computeIfAbsent(m.group(1), k -> new LinkedHashMap<>()), rTxt);
            }
        }
        for (Map.Entry<String, Map<String, List<String>>> r : rClasses.entrySet())
            writeR(sources, r.getKey(), r.getValue());
    }

    private static void unzip(InputStream jar, Path target) throws IOException {
        try (ZipInputStream in = new ZipInputStream(jar)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                Path out = target.resolve(entry.getName()).normalize();
                // Directory entries are skipped, as is any entry whose normalized path would land
                // outside the target folder, so parent folders are made for each file instead.
                if (entry.isDirectory() || !out.startsWith(target))
                    continue;
                Files.createDirectories(out.getParent());
                // A class found in more than one jar is overwritten, so the last copy written is
                // the one javac sees.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Lines of R.txt: "int type name 0x7f010000" or "int[] styleable name { 0x7f010000, ... }". */
    private static void addR(Map<String, List<String>> types, String rTxt) {
        for (String line : rTxt.split("\n")) {
            // The limit of four keeps a styleable array such as "{ 0x7f010000, 0x7f010001 }" whole
            // in part[3]; blank or short lines are skipped.
            String[] part = line.trim().split(" ", 4);
            if (part.length < 4)
                continue;
            List<String> fields = types.computeIfAbsent(part[1], k -> new ArrayList<>());
            String value = part[3].replace("0x7f", "0x7e");
            // Plain ids are renumbered as 0x7e, then the type's 1-based index in order of first
            // appearance as two hex digits, then its count of fields so far as four hex digits.
            // For example, the third type seen, with five fields already, gets 0x7e030005.
            // Styleable ints are indexes into an array and keep their value.
            if (part[0].equals("int") && !part[1].equals("styleable"))
                value = String.format("0x7e%02x%04x", new ArrayList<>(types.keySet()).indexOf(part[1]) + 1, fields.size());
            else if (part[0].equals("int[]"))
                value = "new int[] " + value;
            String field = "public static " + part[0] + " " + part[2] + " = " + value + ";";
            // A name already present in this type keeps its first value, so duplicates from
            // several aars of one package are dropped.
            if (fields.stream().noneMatch(f -> f.contains(" " + part[2] + " = ")))
                fields.add(field);
        }
    }

    private static void writeR(Path sources, String pkg, Map<String, List<String>> types) throws IOException {
        // Package "com.example.lib" goes to com/example/lib/R.java under the sources folder.
        Path file = sources.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(file, StandardCharsets.UTF_8))) {
            out.println("package " + pkg + ";");
            out.println("public final class R {");
            // Each type becomes a nested class that holds its field lines as addR built them.
            for (Map.Entry<String, List<String>> type : types.entrySet()) {
                out.println("  public static final class " + type.getKey() + " {");
                for (String field : type.getValue())
                    out.println("    " + field);
                out.println("  }");
            }
            out.println("}");
        }
    }
}
