/*
 * Prepares the app's Android resources and class path in two modes, which main picks from its
 * first argument. In android mode, library archives are jetified and unpacked once into
 * target/aar, and their classes go into target/classes. Then, only when some input is newer than
 * target/resources.ap_, the manifests are merged, committed ids are pinned through generated
 * public.xml, aapt is run, and swapTypes rewrites the built APK and the generated R classes. Test
 * mode reads what android mode leaves under target. The steps hand data to each other through
 * fixed paths under target and the argument lists that android builds up.
 */
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The Android build steps that Maven has no plugin for, run by maven-antrun-plugin:
 * <ul>
 * <li>{@code android BASEDIR PACKAGE}: jetifies the libraries built on the old support library, unpacks every AAR
 * (classes into target/classes, resources fixed for Debian's aapt v1), merges the manifests, pins every resource
 * that res/ defines to its committed id, runs aapt (resource APK and the libraries' R classes);</li>
 * <li>{@code test BASEDIR}: puts the test-only AARs' classes and Robolectric's test_config.properties on the test class path.</li>
 * </ul>
 */
public class AndroidBuild {

    /**
     * args[0] names the mode and the rest are positional: android takes the base directory and the
     * app package, test takes only the base directory; an unknown mode throws.
     */
    public static void main(String[] args) throws Exception {
        List<String> rest = List.of(args).subList(1, args.length);
        switch (args[0]) {
            case "android": android(Path.of(rest.get(0)), rest.get(1)); break;
            case "test": test(Path.of(rest.get(0))); break;
            default: throw new IllegalArgumentException(args[0]);
        }
    }

    static void android(Path base, String appPackage) throws Exception {
        Path target = base.resolve("target");
        Path classes = target.resolve("classes");
        // list returns a mutable sorted list, so jetified AARs can be appended below.
        List<Path> aars = list(target.resolve("aars"));
        List<String> supportBased = new ArrayList<>();
        for (Path p : list(target.resolve("support-based"))) supportBased.add(p.toString());
        // Jetified outputs keep their file names in target/jetified; jars are extracted straight
        // into classes, while AARs join the normal AAR loop.
        jetify(target.resolve("jetified").toFile(), supportBased);
        for (Path p : list(target.resolve("jetified"))) {
            if (p.toString().endsWith(".jar")) extractJar(Files.newInputStream(p), classes);
            else aars.add(p);
        }
        List<String> manifests = new ArrayList<>();
        // The aapt command grows as the method runs: each library's res, assets and package are
        // appended in the loop, and the output options are added last.
        List<String> aaptArgs = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-M", target.resolve("AndroidManifest.xml").toString(),
                "-S", target.resolve("gen-res").toString(), "-S", base.resolve("src/main/res").toString()));
        List<String> packages = new ArrayList<>();
        List<String> assets = new ArrayList<>();
        // Timestamps under these paths decide whether the resource APK is rebuilt, and each
        // unpacked AAR directory is added in the loop; Files.walk throws if any of them is
        // missing.
        List<Path> inputs = new ArrayList<>(List.of(base.resolve("src/main/res"), base.resolve("src/main/AndroidManifest.xml"),
                base.resolve("src/main/java/com/zentetix/miacore/R.java"), base.resolve("src/main/java/it/norrania/norrania/R.java")));
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = target.resolve("aar").resolve(name);
            // The .done marker is written only after unpacking, resource fixing and class
            // extraction finish, so an interrupted unpack is redone on the next run and a finished
            // one is not repeated.
            if (!Files.exists(dir.resolve(".done"))) {
                unzip(aar, dir);
                fixResources(dir);
                if (Files.exists(dir.resolve("classes.jar"))) extractJar(Files.newInputStream(dir.resolve("classes.jar")), classes);
                for (Path lib : list(dir.resolve("libs"))) extractJar(Files.newInputStream(lib), classes);
                Files.writeString(dir.resolve(".done"), "");
            }
            manifests.add(dir.resolve("AndroidManifest.xml").toString());
            inputs.add(dir);
            if (Files.isDirectory(dir.resolve("assets"))) assets.add(dir.resolve("assets").toString());
            // An AAR without resources adds no -S directory and no extra package, so aapt
            // generates no R class for it.
            if (list(dir.resolve("res")).isEmpty()) continue;
            aaptArgs.addAll(List.of("-S", dir.resolve("res").toString()));
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            // The library packages are joined into --extra-packages below, so each is kept once.
            if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
        }
        Path apk = target.resolve("resources.ap_");
        // If resources.ap_ is missing, built is 0 and the build always runs; otherwise any input
        // file with a later timestamp makes it stale.
        long built = Files.exists(apk) ? Files.getLastModifiedTime(apk).toMillis() : 0;
        boolean stale = built == 0;
        for (Path input : inputs) {
            try (Stream<Path> walk = Files.walk(input)) {
                stale |= walk.anyMatch(p -> p.toFile().lastModified() > built);
            }
        }
        // When nothing changed, the manifest merge, public.xml, aapt and the type swap are all
        // skipped and the previous outputs stay.
        if (!stale) return;
        // mergeManifest reads these by position: main manifest, output path, applicationId value,
        // then each library manifest.
        List<String> merge = new ArrayList<>(List.of(base.resolve("src/main/AndroidManifest.xml").toString(),
                target.resolve("AndroidManifest.xml").toString(), appPackage));
        merge.addAll(manifests);
        mergeManifest(merge);
        // This must run before aapt, which reads gen-res (passed with -S above) for the pinned
        // ids.
        pinIds(base.resolve("src/main/res"), target.resolve("gen-res"), List.of(
                base.resolve("src/main/java/com/zentetix/miacore/R.java").toString(),
                base.resolve("src/main/java/it/norrania/norrania/R.java").toString()));
        Path gen = target.resolve("generated-sources/aapt");
        Files.createDirectories(gen);
        // The app's own assets, if present, go ahead of every library's assets in the -A order.
        if (Files.isDirectory(base.resolve("src/main/assets"))) assets.add(0, base.resolve("src/main/assets").toString());
        for (String dir : assets) aaptArgs.addAll(List.of("-A", dir));
        aaptArgs.addAll(List.of("--extra-packages", String.join(":", packages), "-J", gen.toString(), "-F", apk.toString()));
        Process aapt = new ProcessBuilder(aaptArgs).inheritIO().start();
        // A failed run deletes the APK, so the next build finds no output, counts as stale and
        // reruns aapt instead of keeping a partial file.
        if (aapt.waitFor() != 0) {
            Files.deleteIfExists(apk);
            throw new IllegalStateException("aapt failed");
        }
        // Only the libraries' R classes stay in the generated sources; the R generated for the app
        // package itself is removed.
        Files.deleteIfExists(gen.resolve(appPackage.replace('.', '/')).resolve("R.java"));
        // This runs after aapt has written both the APK and the R sources, because it rewrites
        // both.
        swapTypes(apk, gen, ATTR_TYPE, ANIM_PINNED_TYPE);
    }

    /** Swaps two type ids of package 0x7f everywhere in the APK (table, binary XML) and in the libraries' R classes. */
    static void swapTypes(Path apk, Path gen, int a, int b) throws Exception {
        boolean swapped = false;
        // The rewritten archive is built in a sibling file and moved over the APK only after every
        // entry is copied.
        Path tmp = apk.resolveSibling("swap.ap_");
        try (java.util.zip.ZipFile in = new java.util.zip.ZipFile(apk.toFile());
             java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(Files.newOutputStream(tmp))) {
            for (java.util.zip.ZipEntry e : Collections.list(in.entries())) {
                // Resource tables and binary XML are little-endian, and the buffer wraps the whole
                // entry, so edits happen in place and buf.array() is the entry's final bytes.
                java.nio.ByteBuffer buf = java.nio.ByteBuffer.wrap(in.getInputStream(e).readAllBytes()).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                if (e.getName().equals("resources.arsc")) swapped = swapInTable(buf, a, b);
                else if (e.getName().endsWith(".xml") && buf.limit() > 8 && buf.getShort(0) == 0x0003) swapInXml(buf, a, b);
                java.util.zip.ZipEntry copy = new java.util.zip.ZipEntry(e.getName());
                // ZipOutputStream needs the size and CRC of a STORED entry before it is written,
                // so they are computed here from the possibly changed bytes; other entries are
                // compressed again with default settings.
                if (e.getMethod() == java.util.zip.ZipEntry.STORED) {
                    java.util.zip.CRC32 crc = new java.util.zip.CRC32();
                    crc.update(buf.array());
                    copy.setMethod(java.util.zip.ZipEntry.STORED);
                    copy.setSize(buf.limit());
                    copy.setCrc(crc.getValue());
                }
                out.putNextEntry(copy);
                out.write(buf.array());
                out.closeEntry();
            }
        }
        Files.move(tmp, apk, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // The R sources are rewritten only when the table held both types.
        if (!swapped) return;
        // With a = 0x01 and b = 0x1f the prefixes are "0x7f01" and "0x7f1f"; the temporary 0xSWAP
        // token stops the second replace from turning the first one's results back.
        String from = String.format("0x7f%02x", a), to = String.format("0x7f%02x", b);
        try (Stream<Path> walk = Files.walk(gen)) {
            for (Path r : walk.filter(p -> p.toString().endsWith("R.java")).collect(Collectors.toList())) {
                String text = Files.readString(r);
                Files.writeString(r, text.replace(from, "0xSWAP").replace(to, from).replace("0xSWAP", to));
            }
        }
    }

    /**
     * Only the type byte of an id in package 0x7f is swapped. Example with a = 0x01 and b = 0x1f:
     * 0x7f1f0003 becomes 0x7f010003, 0x7f010007 becomes 0x7f1f0007, and 0x0101000e comes back
     * unchanged.
     */
    private static int swapRef(int value, int a, int b) {
        if ((value >>> 24) != 0x7f) return value;
        int type = (value >> 16) & 0xff;
        return type == a ? (value & 0xFF00FFFF) | (b << 16) : type == b ? (value & 0xFF00FFFF) | (a << 16) : value;
    }

    private static void swapValue(java.nio.ByteBuffer buf, int at, int a, int b) {
        int dataType = buf.get(at + 3) & 0xff;   // Res_value: size, res0, dataType, data
        // Only reference, attribute and dynamic reference or attribute values hold resource ids;
        // colors, numbers and strings are left alone.
        if (dataType == 1 || dataType == 2 || dataType == 7 || dataType == 8) buf.putInt(at + 4, swapRef(buf.getInt(at + 4), a, b));
    }

    static boolean swapInTable(java.nio.ByteBuffer buf, int a, int b) {
        boolean swapped = false;
        // This walks the table's top-level chunks, starting after the table header, whose size is
        // at offset 2; each chunk's total size at +4 leads to the next chunk.
        for (int pkg = buf.getShort(2); pkg < buf.limit(); pkg += buf.getInt(pkg + 4)) {
            if (buf.getShort(pkg) != 0x0200 || buf.getInt(pkg + 8) != 0x7f) continue;
            // The package header keeps the type-strings offset at +268, after the 8-byte chunk
            // header, the 4-byte id and the 256-byte name.
            int typeStrings = pkg + buf.getInt(pkg + 268);
            // The string pool header is followed by one 4-byte offset per string, and type id n is
            // string n - 1, so swapping two offsets swaps the two type names.
            int offsets = typeStrings + buf.getShort(typeStrings + 2);
            if (buf.getInt(typeStrings + 8) < Math.max(a, b)) return false;   // no such type: nothing to swap
            swapped = true;
            int first = buf.getInt(offsets + 4 * (a - 1));
            buf.putInt(offsets + 4 * (a - 1), buf.getInt(offsets + 4 * (b - 1)));
            buf.putInt(offsets + 4 * (b - 1), first);
            // Inner chunks start after the package header, whose size is at +2, and end at the
            // package's total size.
            for (int chunk = pkg + buf.getShort(pkg + 2); chunk < pkg + buf.getInt(pkg + 4); chunk += buf.getInt(chunk + 4)) {
                int kind = buf.getShort(chunk);
                // Type spec (0x0202) and type (0x0201) chunks both keep the type id byte at +8, so
                // both are renumbered, but only type chunks hold entries.
                if (kind != 0x0201 && kind != 0x0202) continue;
                int id = buf.get(chunk + 8) & 0xff;
                buf.put(chunk + 8, (byte) (id == a ? b : id == b ? a : id));
                if (kind != 0x0201) continue;
                // A type chunk keeps its entry count at +12 and the start of its entry data at
                // +16, and its per-entry offset table follows its header.
                int count = buf.getInt(chunk + 12), entries = chunk + buf.getInt(chunk + 16), index = chunk + buf.getShort(chunk + 2);
                for (int i = 0; i < count; i++) {
                    int offset = buf.getInt(index + 4 * i);
                    // -1 marks a resource that has no value in this configuration.
                    if (offset == -1) continue;
                    int entry = entries + offset, size = buf.getShort(entry);
                    // If flag bit 1 is clear the entry is simple, and its single value follows the
                    // entry header of size bytes.
                    if ((buf.getShort(entry + 2) & 1) == 0) {
                        swapValue(buf, entry + size, a, b);
                        continue;
                    }
                    // A complex entry keeps its parent reference at +8 and its map count at +12;
                    // each 12-byte map item is a name reference followed by a value, and both can
                    // point to swapped types.
                    buf.putInt(entry + 8, swapRef(buf.getInt(entry + 8), a, b));
                    for (int m = 0, map = entry + size; m < buf.getInt(entry + 12); m++, map += 12) {
                        buf.putInt(map, swapRef(buf.getInt(map), a, b));
                        swapValue(buf, map + 4, a, b);
                    }
                }
            }
        }
        return swapped;
    }

    static void swapInXml(java.nio.ByteBuffer buf, int a, int b) {
        for (int chunk = buf.getShort(2); chunk < buf.limit(); chunk += buf.getInt(chunk + 4)) {
            int kind = buf.getShort(chunk);
            // The resource map lists the attributes' resource ids as plain ints after its 8-byte
            // header.
            if (kind == 0x0180) {
                for (int p = chunk + 8; p < chunk + buf.getInt(chunk + 4); p += 4) buf.putInt(p, swapRef(buf.getInt(p), a, b));
            } else if (kind == 0x0102) {
                int ext = chunk + buf.getShort(chunk + 2);
                int start = ext + buf.getShort(ext + 8), size = buf.getShort(ext + 10), count = buf.getShort(ext + 12);
                for (int i = 0; i < count; i++) swapValue(buf, start + i * size + 12, a, b);
            }
        }
    }

    /**
     * Android mode must run first: the properties point, by absolute path, at the merged manifest
     * and resources.ap_ that it writes.
     */
    static void test(Path base) throws Exception {
        Path target = base.resolve("target");
        Path testClasses = target.resolve("test-classes");
        for (Path aar : list(target.resolve("test-aars"))) {
            try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(aar.toFile())) {
                java.util.zip.ZipEntry entry = zip.getEntry("classes.jar");
                if (entry != null) extractJar(zip.getInputStream(entry), testClasses);
            }
        }
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + target.resolve("resources.ap_").toAbsolutePath()
                + "\nandroid_merged_manifest=" + target.resolve("AndroidManifest.xml").toAbsolutePath() + "\n");
    }

    static List<Path> list(Path dir) throws Exception {
        // A missing directory gives an empty list instead of an exception, so optional folders
        // such as libs, support-based or test-aars are simply skipped.
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) {
            // Sorting fixes the order of extraction and of the -S and -A arguments, so results do
            // not depend on directory listing order.
            return s.sorted().collect(Collectors.toCollection(ArrayList::new));
        }
    }

    static void unzip(Path zip, Path dir) throws Exception {
        try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(Files.newInputStream(zip))) {
            extract(in, dir, false);
        }
    }

    static void extractJar(java.io.InputStream stream, Path dir) throws Exception {
        try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(stream)) {
            extract(in, dir, true);
        }
    }

    private static void extract(java.util.zip.ZipInputStream in, Path dir, boolean skipMetaInf) throws Exception {
        for (java.util.zip.ZipEntry e; (e = in.getNextEntry()) != null; ) {
            // For jars, META-INF is dropped except the service registrations under
            // META-INF/services; directories come from createDirectories.
            if (e.isDirectory() || (skipMetaInf && e.getName().startsWith("META-INF/") && !e.getName().startsWith("META-INF/services/"))) continue;
            Path out = dir.resolve(e.getName()).normalize();
            // An entry whose normalized path falls outside dir, such as one containing ../, is
            // skipped.
            if (!out.startsWith(dir)) continue;
            Files.createDirectories(out.getParent());
            // REPLACE_EXISTING lets a later archive overwrite a file of the same name from an
            // earlier one; Files.copy reads only the current entry from the zip stream.
            Files.copy(in, out, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Jetifier, through its processor API (Kotlin defaults taken through the $default bridges). */
    static void jetify(File outDir, List<String> inputs) throws Exception {
        outDir.mkdirs();
        // Jetifier is reached by reflection through this class's own loader, so its classes are
        // needed only on the run's class path.
        ClassLoader loader = AndroidBuild.class.getClassLoader();
        Class<?> parserClass = loader.loadClass("com.android.tools.build.jetifier.core.config.ConfigParser");
        Object config = parserClass.getMethod("loadDefaultConfig").invoke(parserClass.getField("INSTANCE").get(null));
        Class<?> configClass = loader.loadClass("com.android.tools.build.jetifier.core.config.Config");
        Class<?> processorClass = loader.loadClass("com.android.tools.build.jetifier.processor.Processor");
        Class<?> companionClass = loader.loadClass("com.android.tools.build.jetifier.processor.Processor$Companion");
        // The bridge is static, so the Companion instance is passed as its first argument.
        Object processor = companionClass.getMethod("createProcessor3$default", companionClass, configClass,
                boolean.class, boolean.class, boolean.class, boolean.class, boolean.class, String.class, int.class, Object.class)
                .invoke(null, processorClass.getField("Companion").get(null), config, false, false, false, false, false, null, 0x7e, null);
        Class<?> mappingClass = loader.loadClass("com.android.tools.build.jetifier.processor.FileMapping");
        java.util.Set<Object> mappings = new java.util.HashSet<>();
        for (String input : inputs) {
            File from = new File(input);
            File to = new File(outDir, from.getName());
            // A missing output reports a timestamp of 0, so libraries are jetified again only when
            // their output is missing or older than the input.
            if (to.lastModified() < from.lastModified()) {
                mappings.add(mappingClass.getConstructor(File.class, File.class).newInstance(from, to));
            }
        }
        // When every output is current, no transform runs at all.
        if (!mappings.isEmpty()) {
            processorClass.getMethod("transform2$default", processorClass, java.util.Set.class, boolean.class, boolean.class, int.class, Object.class)
                    .invoke(null, processor, mappings, true, false, 0, null);
        }
    }

    static void fixResources(Path aarDir) throws Exception {
        Path res = aarDir.resolve("res");
        if (!Files.isDirectory(res)) return;
        try (Stream<Path> files = Files.walk(res)) {
            for (Path file : files.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                String text = Files.readString(file, StandardCharsets.UTF_8);
                String fixed = text;
                // Example: in values, <id name="foo" /> becomes <item type="id" name="foo"/>, and
                // <attr name="android:textSize" format="dimension"> loses its format in either
                // attribute order.
                if (file.getParent().getFileName().toString().startsWith("values")) {
                    fixed = fixed.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                            .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                            .replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "<attr $1");
                } else if (file.getParent().getFileName().toString().startsWith("layout")) {
                    // A layout reference "@id/x" becomes "@+id/x", so aapt creates the id even
                    // when no values file declares it.
                    fixed = fixed.replace("\"@id/", "\"@+id/");
                }
                // Unchanged files are not written, so their timestamps stay as they were.
                if (!fixed.equals(text)) Files.writeString(file, fixed, StandardCharsets.UTF_8);
            }
        }
    }

    static void mergeManifest(List<String> args) throws Exception {
        com.android.manifmerger.ManifestMerger2.Invoker invoker = com.android.manifmerger.ManifestMerger2.newMerger(
                new File(args.get(0)), new com.android.utils.StdLogger(com.android.utils.StdLogger.Level.WARNING),
                com.android.manifmerger.ManifestMerger2.MergeType.APPLICATION);
        invoker.setPlaceHolderValue("applicationId", args.get(2));
        for (String lib : args.subList(3, args.size())) {
            // Library paths without a manifest file are skipped.
            if (new File(lib).isFile()) invoker.addLibraryManifest(new File(lib));
        }
        com.android.manifmerger.MergingReport report = invoker.merge();
        String merged = report.getMergedDocument(com.android.manifmerger.MergingReport.MergedManifestKind.MERGED);
        // A failed merge yields no merged document, and the report text then goes into the
        // exception.
        if (merged == null) throw new IllegalStateException(report.getReportString());
        Files.writeString(Path.of(args.get(1)), merged, StandardCharsets.UTF_8);
    }

    /**
     * aapt v1 wants attr as type 0x01, where the committed R has anim: anim is pinned under a free type id,
     * then {@link #swapTypes} gives it 0x01 in the built APK. attr ids are not pinned (the code uses none).
     */
    private static final List<String> UNPINNED = List.of("attr", "styleable");
    static final int ATTR_TYPE = 0x01, ANIM_PINNED_TYPE = 0x1f;
    private static final Pattern R_CLASS = Pattern.compile("public static final class (\\w+)");
    /**
     * Int fields match in hex or decimal, as in "public static final int app_name = 0x7f0b0001;";
     * int[] fields do not match.
     */
    private static final Pattern R_FIELD = Pattern.compile("public static (?:final )?int (\\w+) = (0x[0-9a-fA-F]+|-?\\d+);");
    /**
     * The tag name must end at whitespace, / or >, so a longer tag that only starts with one of
     * these names is not matched; closing tags never match.
     */
    private static final Pattern VALUE = Pattern.compile("<(string-array|integer-array|string|color|dimen|bool|integer|array|style|plurals|drawable|item)(?=[\\s/>])([^>]*)>");
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]+)\"");
    private static final Pattern TYPE = Pattern.compile("\\btype=\"([^\"]+)\"");
    private static final Pattern NEW_ID = Pattern.compile("@\\+id/(\\w+)");

    /** Writes values/public.xml (and the ids that only layouts declare) for the resources res/ defines. */
    static void pinIds(Path resDir, Path outDir, List<String> rFiles) throws Exception {
        Map<String, Long> ids = new TreeMap<>();
        for (String rFile : rFiles) {
            String type = null;
            for (String line : Files.readAllLines(Path.of(rFile))) {
                Matcher c = R_CLASS.matcher(line);
                // The latest inner class line sets the resource type for the fields that follow
                // it.
                if (c.find()) type = c.group(1);
                Matcher f = R_FIELD.matcher(line);
                if (f.find() && type != null && !UNPINNED.contains(type)) {
                    long id = Long.decode(f.group(2));
                    // Example: a committed anim id 0x7f010004 is pinned as 0x7f1f0004, and
                    // swapTypes turns it back into 0x7f010004 in the APK.
                    if (type.equals("anim")) id = (id & 0xFF00FFFFL) | (ANIM_PINNED_TYPE << 16);
                    ids.put(type + "/" + f.group(1), id);
                }
            }
        }
        // Keys use the R field form, so a style named Theme.App is keyed style/Theme_App, while
        // public.xml keeps Theme.App.
        Map<String, String> defined = new LinkedHashMap<>();   // "type/r_name" -> real name
        TreeSet<String> valueIds = new TreeSet<>(), layoutIds = new TreeSet<>();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(resDir)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        for (Path file : files) {
            // The type comes from the folder name before any qualifier: values-v21 gives values,
            // and drawable-hdpi gives drawable.
            String dir = file.getParent().getFileName().toString().split("-")[0];
            String fileName = file.getFileName().toString();
            if (dir.equals("values")) {
                Matcher m = VALUE.matcher(Files.readString(file, StandardCharsets.UTF_8));
                while (m.find()) {
                    Matcher n = NAME.matcher(m.group(2));
                    if (!n.find()) continue;
                    String type = m.group(1).endsWith("array") ? "array" : m.group(1);
                    if (type.equals("item")) {
                        Matcher t = TYPE.matcher(m.group(2));
                        // An item without a type attribute, such as an item inside a style,
                        // defines no resource and is skipped.
                        if (!t.find()) continue;
                        type = t.group(1);
                    }
                    if (type.equals("id")) valueIds.add(n.group(1));
                    defined.put(type + "/" + n.group(1).replace('.', '_'), n.group(1));
                }
            } else {
                // The name is the file name up to its first dot, so ic_launcher.9.png gives
                // drawable/ic_launcher; the same name in several qualifier folders maps to one
                // key.
                String name = fileName.substring(0, fileName.indexOf('.') < 0 ? fileName.length() : fileName.indexOf('.'));
                defined.put(dir + "/" + name, name);
                if (fileName.endsWith(".xml")) {
                    Matcher m = NEW_ID.matcher(Files.readString(file, StandardCharsets.UTF_8));
                    while (m.find()) layoutIds.add(m.group(1));
                }
            }
        }
        // Ids declared in values are pinned through their values entry, and only ids found in
        // other XML files alone go into layout_ids.xml.
        layoutIds.removeAll(valueIds);
        for (String id : layoutIds) defined.put("id/" + id, id);
        StringBuilder publicXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        StringBuilder idsXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        List<String> keys = new ArrayList<>(defined.keySet());
        // Sorted keys make both generated files identical for identical input.
        Collections.sort(keys);
        for (String key : keys) {
            String type = key.substring(0, key.indexOf('/'));
            Long id = ids.get(key);
            // A resource with no committed id, or of an unpinned type, gets no public entry, and
            // aapt picks its id.
            if (id == null) continue;
            publicXml.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, defined.get(key), id));
            // Ids found only in layouts are also declared explicitly, so each public entry names
            // an id that exists in gen-res.
            if (type.equals("id") && layoutIds.contains(defined.get(key))) {
                idsXml.append(String.format("  <item type=\"id\" name=\"%s\"/>%n", defined.get(key)));
            }
        }
        Path values = outDir.resolve("values");
        Files.createDirectories(values);
        Files.writeString(values.resolve("public.xml"), publicXml.append("</resources>\n"));
        Files.writeString(values.resolve("layout_ids.xml"), idsXml.append("</resources>\n"));
    }
}
