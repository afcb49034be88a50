/*
 * Runs as a standalone program with three arguments and builds one aapt command as it goes. Its
 * fixed part names the framework and a small overlay APK as includes, plus the app's manifest and
 * res. Then each AAR under target/aars, in sorted name order, adds its res directory and, when its
 * R.txt is not empty, its manifest package for --extra-packages. Unpacking an AAR also copies its
 * classes.jar and any libs jars into target/classes, later files replacing earlier ones. The
 * command ends with the R source and APK outputs and runs once, and only then is Robolectric's
 * properties file written, so a failed link leaves no config.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The build's Android step, in place of the Android Gradle plugin: unpacks the AARs that Maven
 * copied to target/aars (their classes into target/classes, their res/ kept apart), links the
 * app's and the libraries' resources with Debian's aapt into target/app.ap_ and one R per package
 * (target/generated-sources/r), and tells Robolectric where the linked resources are.
 * Arguments: the build directory, src/main, framework-res.apk.
 */
public class AndroidResources {

    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]);
        Path main = Path.of(args[1]);
        String framework = args[2];
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path unpacked = target.resolve("aar");
        // -m makes aapt create package directories under the -J folder, and --auto-add-overlay
        // lets later -S directories add resources the earlier ones lack; since aapt takes the
        // first match among -S directories, left to right, the app's res wins over any library
        // resource of the same name.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-I", framework, "-I", overlay(target, framework).toString(),
                "-M", main.resolve("AndroidManifest.xml").toString(), "-S", main.resolve("res").toString()));
        List<String> packages = new ArrayList<>();
        try (Stream<Path> aars = Files.list(target.resolve("aars"))) {
            // Sorting keeps the -S order, the extra package list and which jar's class file is
            // copied last the same from run to run.
            for (Path aar : aars.sorted().toList()) {
                // For example target/aars/core.aar is unpacked into target/aar/core.
                Path dir = unpacked.resolve(aar.getFileName().toString().replace(".aar", ""));
                unzip(Files.newInputStream(aar), dir);
                unzipJar(dir.resolve("classes.jar"), classes);
                Path libs = dir.resolve("libs");
                if (Files.isDirectory(libs)) {
                    try (Stream<Path> jars = Files.list(libs)) {
                        for (Path jar : jars.toList()) unzipJar(jar, classes);
                    }
                }
                Path res = dir.resolve("res");
                if (Files.isDirectory(res)) {
                    // Rewritten in place before aapt reads it; see fixIds.
                    fixIds(res);
                    command.add("-S");
                    command.add(res.toString());
                }
                Path rTxt = dir.resolve("R.txt");
                // Only libraries that declare resources get an R class of their own, named after
                // the package in their manifest.
                if (Files.exists(rTxt) && Files.size(rTxt) > 0) packages.add(manifestPackage(dir));
            }
        }
        Path generated = Files.createDirectories(target.resolve("generated-sources/r"));
        Path apk = target.resolve("app.ap_");
        if (!packages.isEmpty()) {
            command.add("--extra-packages");
            // aapt takes the extra packages joined with colons, for example
            // androidx.core:androidx.appcompat for two libraries, and writes an R class for each.
            command.add(String.join(":", packages));
        }
        command.addAll(List.of("-J", generated.toString(), "-F", apk.toString()));
        run(command);
        Path config = Files.createDirectories(target.resolve("test-classes/com/android/tools"));
        // Robolectric looks up com/android/tools/test_config.properties on the test classpath to
        // find the linked resource APK.
        Files.writeString(config.resolve("test_config.properties"),
                "android_resource_apk=" + apk.toAbsolutePath() + "\n");
    }

    /** framework-res.apk (API 29) lacks attr lStar, which androidx.core uses: a package "android" declares it. */
    private static Path overlay(Path target, String framework) throws Exception {
        // Built as its own APK and handed to the main link with -I, so lStar resolves to the fixed
        // id 0x01010647 in the android package.
        Path dir = Files.createDirectories(target.resolve("overlay/res/values"));
        Files.writeString(dir.resolve("public.xml"), "<resources><attr name=\"lStar\" format=\"float\"/>"
                + "<public type=\"attr\" name=\"lStar\" id=\"0x01010647\"/></resources>");
        Path manifest = target.resolve("overlay/AndroidManifest.xml");
        Files.writeString(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>");
        Path apk = target.resolve("overlay/overlay.apk");
        // -x makes aapt give the overlay non-application resource ids, which the public id
        // declared in its values file needs.
        run(List.of("aapt", "package", "-f", "-x", "-M", manifest.toString(),
                "-S", target.resolve("overlay/res").toString(), "-I", framework, "-F", apk.toString()));
        return apk;
    }

    /** aapt v1 rejects {@code <id name=.../>} in values files. */
    private static void fixIds(Path res) throws IOException {
        try (Stream<Path> files = Files.walk(res)) {
            // Only XML files in values directories, such as values or values-v21, are rewritten;
            // layouts and other resource folders are left alone.
            for (Path file : files.filter(f -> f.getParent().getFileName().toString().startsWith("values")
                    && f.toString().endsWith(".xml")).toList()) {
                String text = Files.readString(file);
                // Both the empty-element form and an open-close pair with only whitespace inside
                // become an item of type id, so <id name="x"/> turns into <item type="id"
                // name="x"/>; an id element with other attributes or content is not matched.
                String fixed = text.replaceAll("<id name=(\"[^\"]*\")\\s*/>", "<item type=\"id\" name=$1/>")
                        .replaceAll("<id name=(\"[^\"]*\")\\s*>\\s*</id>", "<item type=\"id\" name=$1/>");
                // Files are written only when something changed.
                if (!fixed.equals(text)) Files.writeString(file, fixed);
            }
        }
    }

    private static String manifestPackage(Path dir) throws IOException {
        // Takes the first package attribute in the AAR's manifest; without one, the IOException
        // fails the build.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                .matcher(Files.readString(dir.resolve("AndroidManifest.xml"), StandardCharsets.UTF_8));
        if (!m.find()) throw new IOException("no package in " + dir);
        return m.group(1);
    }

    private static void unzipJar(Path jar, Path to) throws IOException {
        // A missing jar is skipped, since classes.jar may be absent.
        if (Files.exists(jar)) unzip(Files.newInputStream(jar), to);
    }

    private static void unzip(InputStream in, Path to) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                Path out = to.resolve(e.getName()).normalize();
                // Jar manifests are skipped so one library's META-INF/MANIFEST.MF does not land on
                // top of another's in target/classes.
                if (e.getName().startsWith("META-INF/MANIFEST")) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    // REPLACE_EXISTING lets reruns and later archives overwrite files; copying
                    // from the ZipInputStream reads only the current entry.
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void run(List<String> command) throws Exception {
        // inheritIO sends aapt's output to the build's console; a non-zero exit aborts with the
        // full command line.
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", command));
    }
}
