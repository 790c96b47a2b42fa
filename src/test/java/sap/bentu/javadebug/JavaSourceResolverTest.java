/*
 * Tests JavaSourceResolver's mapping between source URLs and class names against a temporary
 * source root. Each test builds a fresh resolver over the same files, so anything a resolver
 * learns in one call, such as which base a client used, can only affect later calls on that same
 * instance.
 */
package sap.bentu.javadebug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavaSourceResolverTest {

    @TempDir
    Path root;
    String urlOfA;

    @BeforeEach
    void writeSources() throws IOException {
        Files.createDirectories(root.resolve("com/x"));
        // The commented "package" line comes before the real declaration, so the expected name
        // com.x.A shows that only a declaration at line start counts.
        Files.writeString(root.resolve("com/x/A.java"), "/* header */\n// not a package y;\npackage com.x;\nclass A {}\n");
        Files.writeString(root.resolve("Plain.java"), "class Plain {}\n");
        // Files with no package declaration, whatever their length, are expected to resolve to the
        // bare file name.
        Files.writeString(root.resolve("Big.java"), "class Big {\n" + "    // filler line\n".repeat(1000) + "}\n");
        Files.writeString(root.resolve("Near.java"), "class Near {}\n" + " ".repeat(9936));
        urlOfA = "file://" + root + "/com/x/A.java";
    }

    JavaSourceResolver resolver() {
        return new JavaSourceResolver(root.toString(), Logger.getLogger("test"));
    }

    @Test
    void packageCountsOnlyAtLineStartAndFilesWithoutOneGetTheBareName() {
        JavaSourceResolver resolver = resolver();
        assertEquals("com.x.A", resolver.toClassName(urlOfA));
        assertEquals("Plain", resolver.toClassName("file://" + root + "/Plain.java"));
        assertEquals("Big", resolver.toClassName("file://" + root + "/Big.java"));
        assertEquals("Near", resolver.toClassName("file://" + root + "/Near.java"));
    }

    @Test
    void urlsOutsideTheRootLeaveLaterUrlsUnchanged() {
        JavaSourceResolver resolver = resolver();
        // A URL outside the root yields null, and the asserts after it check that this miss leaves
        // the mapping for other URLs intact.
        assertNull(resolver.toClassName("file:///elsewhere/Foo.java"));
        assertEquals("com.x.A", resolver.toClassName(urlOfA));
        assertEquals(urlOfA, resolver.toUrl("com.x.A"));

        // A fresh resolver checks the rt: form, which is the root, then "?", then the path below
        // it; String is never resolved first, yet toUrl is expected to build its rt: URL.
        resolver = resolver();
        assertEquals("java.util.ArrayList", resolver.toClassName("rt:" + root + "?java/util/ArrayList.java"));
        assertEquals("rt:" + root + "?java/lang/String.java", resolver.toUrl("java.lang.String"));
        assertEquals("com.x.A", resolver.toClassName(urlOfA));
    }

    @Test
    void clientUnderAnotherBaseGetsItsOwnUrlsBack() {
        JavaSourceResolver resolver = resolver();
        assertEquals("com.x.A", resolver.toClassName("file:///client/base/com/x/A.java"));
        // The nested name com.x.A$Inner is expected to map to the outer class's file, under the
        // client base passed in the call before.
        assertEquals("file:///client/base/com/x/A.java", resolver.toUrl("com.x.A$Inner"));
    }
}
