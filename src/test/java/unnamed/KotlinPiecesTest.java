/*
 * Exercises small helpers: a synchronized lazy value, stepped integer ranges and their iterators,
 * an index-based iterator over an IndexedArrayMap, a one-step file walk with recursive deletion,
 * class references and version parsing. drain collects whatever an iterator has left, so it serves
 * both for full iteration and for the tail after partial use. The file test works inside a JUnit
 * temporary folder created for each test.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 17, Kotlin pieces: lazy values, ranges and iterators, class references, versions. */
public class KotlinPiecesTest {
    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    /**
     * Returns the remaining items in order and leaves the iterator exhausted.
     */
    static List<Object> drain(Iterator<?> iterator) {
        List<Object> items = new ArrayList<>();
        iterator.forEachRemaining(items::add);
        return items;
    }

    @Test
    public void lazyValueIsComputedOnceAndRetriedAfterAFailure() {
        int[] runs = {0};
        SynchronizedLazy lazy = new SynchronizedLazy(() -> {
            // The first computation throws; the second and later ones return value.
            if (runs[0]++ == 0) {
                throw new IllegalStateException();
            }
            return "value";
        });
        // Before any successful computation, toString reports the value as not initialized.
        assertEquals("Lazy value not initialized yet.", lazy.toString());
        // The failure propagates and nothing is cached, so the next getValue computes again.
        assertThrows(IllegalStateException.class, lazy::getValue);
        // runs reaches 2, one failed and one successful computation. The later toString reuses the
        // stored value.
        assertEquals(List.of("value", "value", 2), List.of(lazy.getValue(), lazy.toString(), runs[0]));
    }

    @Test
    public void rangesAndIteratorsStopAtTheirEnds() throws Exception {
        // Steps of 3 from 0 stop at 9, the last value not past 10.
        assertEquals(List.of(0, 3, 6, 9), drain(new SteppedIntRange(0, 10, 3).iterator()));
        // A negative step counts down 10, 7, 4, 1, stopping before it passes 0.
        assertEquals(List.of(10, 7, 4, 1), drain(new SteppedIntRange(10, 0, -3).iterator()));
        // until excludes its end, so -2 until 2 gives four values.
        assertEquals(List.of(-2, -1, 0, 1), drain(SteppedIntRange.until(-2, 2).iterator()));
        IndexIterator last = (IndexIterator) new SteppedIntRange(Integer.MAX_VALUE, Integer.MAX_VALUE, 1).iterator();
        // A range ending at Integer.MAX_VALUE yields that value once; the next call must throw
        // rather than wrap to a negative number.
        assertEquals(Integer.MAX_VALUE, last.nextInt());
        assertThrows(NoSuchElementException.class, last::nextInt);
        // A zero step is rejected when the range is built.
        assertThrows(IllegalArgumentException.class, () -> new SteppedIntRange(0, 1, 0));
        assertThrows(NoSuchElementException.class, () -> new EmptyIterator().next());

        IndexedArrayMap map = new IndexedArrayMap();
        map.put("a", 1);
        map.put("b", 2);
        map.put("c", 3);
        // Index 1 walks the map's values; index 0, used below, walks its keys.
        Iterator values = new CollectionIterator(map, 1);
        // remove before any next has nothing to remove.
        assertThrows(IllegalStateException.class, values::remove);
        values.next();
        assertEquals(2, values.next());
        // Removes b, the entry of the value just returned; a second remove needs another next
        // first.
        values.remove();
        assertThrows(IllegalStateException.class, values::remove);
        assertEquals(List.of(3), drain(values));
        // The keys no longer include b, so the removal went through to the map.
        assertEquals(List.of("a", "c"), drain(new CollectionIterator(map, 0)));

        // A walk step gives its directory, then the directory's children.
        File root = this.temp.newFolder("walk");
        File child = new File(root, "child");
        child.mkdir();
        new File(child, "inner").createNewFile();
        FileIterator step = new FileIterator(root);
        // Neither step reaches inner, which sits below child.
        assertEquals(List.of(root, child), List.of(step.nextFile(), step.nextFile()));
        assertNull(step.nextFile());
        FileIterator lone = new FileIterator(new File(child, "inner"));
        // A plain file is its own only step.
        assertEquals(Arrays.asList(new File(child, "inner"), null), Arrays.asList(lone.nextFile(), lone.nextFile()));
        // Deleting the tree, nested file included, reports success.
        assertTrue(DriverSupport.deleteRecursively(root));
        assertFalse(root.exists());
    }

    @Test
    public void classReferencesNameAndCompareTheirClasses() {
        class Local {
        }
        // A primitive and its box give equal references.
        assertEquals(new ClassReference(int.class), new ClassReference(Integer.class));
        // A ClassReference is not equal to a ClassWrapper of the same class.
        assertNotEquals(new ClassReference(String.class), new ClassWrapper(String.class));
        List<String> names = new ArrayList<>();
        for (Class type : new Class[]{Integer.class, int[].class, String[].class, Map.Entry.class, Local.class, new Object() { }.getClass()}) {
            names.add(new ClassReference(type).getClassSimpleName());
        }
        // Simple names use Kotlin forms: Int for Integer, IntArray for int[] and Array for an
        // object array. Nested and local classes give their own names.
        assertEquals(List.of("Int", "IntArray", "Array", "Entry", "Local"), names.subList(0, 5));
        // The anonymous class has no simple name, so it gives null.
        assertNull(names.get(5));

        OnceInvoker node = new OnceInvoker(cause -> null);
        LazyPropertyReference name = new LazyPropertyReference(node);
        // run gives the simple name of the node's class.
        assertEquals("OnceInvoker", name.run());
        // Two references over the same node are equal.
        assertEquals(name, new LazyPropertyReference(node));
    }

    @Test
    public void versionsParseAndOrderByNumber() {
        AppVersion beta = DriverSupport.parseVersion("1.2.3-beta");
        assertEquals("1.2.3-beta", beta.toString());
        // Parts compare as numbers, so a minor part of 2 sorts below 10.
        assertTrue(beta.compareTo(DriverSupport.parseVersion("1.10.0")) < 0);
        // 0.0.9 sorts below the baseline version.
        assertTrue(DriverSupport.parseVersion("0.0.9").compareTo(AppVersion.BASELINE) < 0);
        // The prerelease text neither orders nor tells versions apart.
        assertEquals(new AppVersion(1, 2, 3, ""), beta);
        assertEquals(0, beta.compareTo(new AppVersion(1, 2, 3, "")));
        // Fewer than three parts, or blank text, parse to null.
        assertNull(DriverSupport.parseVersion("1.2"));
        assertNull(DriverSupport.parseVersion(" "));
    }
}
